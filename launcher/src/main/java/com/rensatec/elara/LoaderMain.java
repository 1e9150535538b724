/*
 * Runs the batch launcher from the command line, treating the last argument as the environment
 * name. main loads the properties and configures log4j, puts the operation first in the arguments,
 * validates them and sends the request. Start, stop and restart go through sendRequest: a first
 * HTTP call whose answer LoaderUtils.retriesJobCode turns into a job code, then
 * LoaderUtils.waitForFinish against the second URL, whose result becomes the process exit code.
 * List goes through sendListingRequest, which splits the response and prints it. The static
 * properties must be loaded by main before either send method runs.
 */
package com.rensatec.elara;

import java.net.URL;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase que contiene el main que se lanza para iniciar el Lanzador.
 */
public final class LoaderMain {

	// Logger para la clase
	private static final Logger LOGGER = LoggerFactory.getLogger(LoaderMain.class);

	/**
	 * Written only by main, then read by both send methods.
	 */
	private static Properties properties;

	/**
	 * Método main.
	 * 
	 * @param args
	 *            Parámetros del Lanzador.
	 */
	public static void main(String[] args) {

		// Obtenemos el entorno si se pasa en el último parametro.
		String ent = args[args.length - 1];
		if (ent != null && !LoaderConstant.VACIO.equals(ent)) {
			System.out.println("ENTORNO variable is " + ent);
			LoaderUtils.setEntorno(ent);
		} else {
			System.out.println("ENTORNO variable not set");
		}

		properties = LoaderUtils.getProperties();
		
		String pathLog4j=(String)properties.get(LoaderConstant.PATH_LOGS_LANZADORBATCH);
		// Log4j is not configured yet, so this failure can only be reported on standard output.
		if (pathLog4j == null) {
			System.out.println("Path for log4j is NULL");
			System.exit( LoaderConstant.ERROR_STATUS );
		}
		// Set before PropertyConfigurator.configure, so a reference to this system property in the
		// log4j file can resolve to the configured log path.
		System.setProperty(LoaderConstant.BATCH_LOG_PROPERTY,pathLog4j);		
		ClassLoader loader = Thread.currentThread().getContextClassLoader();		
        
		URL url = loader.getResource(LoaderConstant.LOG4J_PROP_NAME);		
        
		// Cargamos el properties de log4j
		PropertyConfigurator.configure(url);		
		
		// From here on, index 0 holds the operation and the environment argument is gone.
		String[] fullArgs = defaultOpIsStart(args);

		String operation = fullArgs[LoaderConstant.OPERATION_ARRAY_POS];

		// Tags every log line of this run with one random id; the finally removal runs only if a
		// branch returns instead of calling System.exit.
		MDC.put("uid", UUID.randomUUID().toString());

		try {
			if (LoaderConstant.START.equalsIgnoreCase(operation)) {
				if (!LoaderUtils.checkParamsGeneral(fullArgs)) {
					// This call exits the process, so the params string below is never built from
					// invalid arguments.
					exitBecauseInvalidParams();
				}
				String stringParams = LoaderUtils.composeStringParamsForStart(fullArgs);
				LOGGER.warn("Starting job from batch launcher with params {}", stringParams);
				// args[0] is used only in the final log line; start asks waitForFinish for
				// messages, stop sets isStopping, and restart sets neither flag.
				sendRequest(stringParams, args[0], true, false);
			} else if (LoaderConstant.STOP.equalsIgnoreCase(operation)) {
				if (!LoaderUtils.checkParamsGeneral(fullArgs)) {
					exitBecauseInvalidParams();
				}
				String stringParams = LoaderUtils.composeStringParamsJobExecutionId(fullArgs);
				LOGGER.warn("Stopping job from batch launcher with params {}", stringParams);
				sendRequest(stringParams, args[0], false, true);
			} else if (LoaderConstant.RESTART.equalsIgnoreCase(operation)) {
				if (!LoaderUtils.checkParamsGeneral(fullArgs)) {
					exitBecauseInvalidParams();
				}
				String stringParams = LoaderUtils.composeStringParamsJobExecutionId(fullArgs);
				LOGGER.warn("Restarting job from batch launcher with params {}", stringParams);
				sendRequest(stringParams, args[0], false, false);
			} else if (LoaderConstant.LIST.equalsIgnoreCase(operation)) {
				if (!LoaderUtils.checkParamsList(fullArgs)) {
					exitBecauseInvalidParams();
				}
				String stringParams = LoaderUtils.composeStringParamsJobName(fullArgs);
				LOGGER.debug("The params string for the list operation is {}", stringParams);
				LOGGER.debug("Listing id values of all the running JobExecutions with the given job name");
				sendListingRequest(stringParams);
			}
		} finally {
			MDC.remove("uid");
		}
	}

	private static void exitBecauseInvalidParams() {
		LOGGER.error("Error: Incorrect input params");
		LOGGER.error("Params: name_job_without_.jar [param=value ...]");
		System.exit(LoaderConstant.ERROR_STATUS);
	}

	private static String[] defaultOpIsStart(String[] args) {
		LOGGER.debug("[LoaderMain]-main()>Parameters received:");
		if (LOGGER.isDebugEnabled()) {
			for (int i = 0; i < args.length; i++) {
				LOGGER.debug("args[{}] -> {}", i, args[i]);
			}
		}
		String[] fullArgs;
		String firstArg = args[0];
		// Metemos los parámetros en una nueva array añadiendo la
		// opción start si no está explícita.
		if (!firstArg.equalsIgnoreCase(LoaderConstant.START) 
				&& !firstArg.equalsIgnoreCase(LoaderConstant.STOP) 
				&& !firstArg.equalsIgnoreCase(LoaderConstant.LIST)
				&& !firstArg.equalsIgnoreCase(LoaderConstant.RESTART)) {
			// Example: ["myJob","a=1","PRE"] becomes ["start","myJob","a=1"], the same length
			// because start is added and the environment dropped. ["stop","myJob","PRE"] becomes
			// ["stop","myJob"] in the else branch, one shorter.
			fullArgs = new String[args.length];
			fullArgs[0] = LoaderConstant.START;
			for (int i = 0; i < args.length - 1; i++) {
				fullArgs[i + 1] = args[i];
			}
		} else {
			fullArgs = new String[args.length - 1];
			for (int i = 0; i < args.length - 1; i++) {
				fullArgs[i] = args[i];
			}
		}
		LOGGER.debug("[LoaderMain]-main()>Parameters after being modified:");
		if (LOGGER.isDebugEnabled()) {
			for (int i = 0; i < fullArgs.length; i++) {
				LOGGER.debug("fullargs[{}] -> {}", i, fullArgs[i]);
			}
		}
		return fullArgs;
	}

	/**
	 * Exits the process itself on every outcome, with OK_STATUS after printing or ERROR_STATUS on
	 * failure; a non-numeric timeout property throws NumberFormatException before any request.
	 */
	private static void sendListingRequest(String stringParams) {
		String listingUrl = LoaderUtils.getKey(properties, LoaderConstant.LIST_REQUEST_URL);
		LOGGER.debug("The list ids url is {}", listingUrl);
		String timeoutString = LoaderUtils.getKey(properties, LoaderConstant.TIMEOUT);
		String response = LoaderUtils.sendRequest(listingUrl, stringParams,
				Integer.parseInt(timeoutString));
		LOGGER.debug("The exit code of the list ids httpRequest string is: {}", response);
		// A null response means the HTTP call produced nothing usable.
		if (response == null) {
			LOGGER.error("The request to obtain the list the job execution ids has failed.");
			System.exit(LoaderConstant.ERROR_STATUS);
		} else {
			if( response.contains(LoaderConstant.JOB_INSTANCES_ID) ){
				String [] responseSplitted;
				if( response.contains(LoaderConstant.NO_JOB_EXECUTIONS)){
					responseSplitted = new String[]{LoaderConstant.NO_JOB_EXECUTIONS};
					printListInTheConsole(responseSplitted);
				}else {
					// Example: "jobInstanceId=5jobExecutionInstanceId=9jobExecutionSummary=OK"
					// splits into ["", "5jobExecutionInstanceId=9jobExecutionSummary=OK"]; the
					// empty leading piece is dropped below, leaving one instance chunk.
					String []firstResponseSplitted = response.split(LoaderConstant.JOB_INSTANCES_ID);
					if(firstResponseSplitted[0].equalsIgnoreCase(LoaderConstant.VACIO) ){
						responseSplitted = new String[firstResponseSplitted.length - 1];
						for( int i = 0; i<responseSplitted.length; i++ ){
							responseSplitted[i] = firstResponseSplitted[i+1];
						}	
					}else {
						responseSplitted = firstResponseSplitted;
					}
					
					LOGGER.debug("The number of instances IDs received is:{}", responseSplitted.length);
	
					if( responseSplitted.length > 0 ){
						printListInTheConsole(responseSplitted);
					}else {
						LOGGER.error("The request to obtain the list the job execution ids has failed (the length of the splitted response is not bigger than 0).");
						LoaderUtils.writeErrorOnConsole(stringParams, LoaderConstant.MESSAGE_ERROR_LIST_EXCEPTION);
						System.exit(LoaderConstant.ERROR_STATUS);
					}
				}
			}else {
				LOGGER.error("The request to obtain the list the job execution ids has failed (there is not the {} separator).", LoaderConstant.JOB_EXECUTION_ID);
				LoaderUtils.writeErrorOnConsole(stringParams, LoaderConstant.MESSAGE_ERROR_LIST_EXCEPTION );
				System.exit(LoaderConstant.ERROR_STATUS);
			}
		}

		LOGGER.debug("Execution IDs listing done.");
		System.exit(LoaderConstant.OK_STATUS);
	}

	/**
	 * Each chunk is split on the execution prefix; the first piece is the instance id, and every
	 * later piece is split on the summary prefix into an execution id and an optional summary.
	 * Continuing the example: instance 5, execution 9, summary OK.
	 */
	private static void printListInTheConsole(String[] exitSplitted) {
		LOGGER.debug("Printing in the console:\n{}\n", (Object[]) exitSplitted);
		int numOfIds = exitSplitted.length;
		if( numOfIds > 0){
			// Only the single-element array built by sendListingRequest for the no-executions
			// marker reaches this branch.
			if (exitSplitted[0].equalsIgnoreCase(LoaderConstant.NO_JOB_EXECUTIONS)){
				LoaderUtils.writeErrorOnConsole(null, LoaderConstant.MESSAGE_ERROR_LIST_EXCEPTION);
			} else {
				String [] firstResponseSplitted;
				int i;	
				String [] executionAndSummarySplit;
				for(String jobId : exitSplitted){
					firstResponseSplitted = jobId.split(LoaderConstant.JOB_EXECUTION_INSTANCES_ID);
					// A chunk with no execution prefix splits into one piece and is reported as an
					// error instead of being printed.
					if(firstResponseSplitted != null && firstResponseSplitted.length > 1){
						System.out.println("\n******************************************************");
						System.out.println("\n******************************************************");
						System.out.println(" Job Executions for Job instance ID:" + firstResponseSplitted[0]);
						
						for (i = 1; i < firstResponseSplitted.length; i++){
							executionAndSummarySplit = firstResponseSplitted[i].split(LoaderConstant.JOB_EXECUTION_SUMMARY);
							if(executionAndSummarySplit != null && executionAndSummarySplit.length > 0){
								System.out.println("\n******************************************************");
								if(executionAndSummarySplit[0] != null){
									System.out.println("\t Job execution ID:" + executionAndSummarySplit[0]);
								}
								if(executionAndSummarySplit.length > 1 && executionAndSummarySplit[1] != null){
									System.out.println("\t Job summary:" + executionAndSummarySplit[1]);
								}								
								System.out.println("\n******************************************************");
							}
						}
					}else{
						System.out.println("Error trying to get Instances for job");
					}
				}	
			}
		}
		System.out.println("\n******************************************************");
		System.out.println("\n******************************************************");
	}

	/**
	 * The timeout is parsed before the try, so a bad timeout value escapes to main instead of
	 * producing ERROR_STATUS.
	 */
	private static void sendRequest(String stringParams,
			String jobID, boolean getMessages, boolean isStopping) {
		String url = LoaderUtils.getKey(properties, LoaderConstant.FIRST_REQUEST_URL);
		LOGGER.debug("The first url is {}", url);
		String timeoutString = LoaderUtils.getKey(properties, LoaderConstant.TIMEOUT);
		String exitCode = LoaderUtils.sendRequest(url, stringParams,
				Integer.parseInt(timeoutString));
		LOGGER.debug("The exit code of the first httpRequest string is: {}", exitCode);
		try {
			// Any exception from here to the exit is logged and turned into ERROR_STATUS.
			int jobCode = LoaderUtils.retriesJobCode(exitCode, stringParams, url, isStopping, properties); 

			url = LoaderUtils
					.getKey(properties, LoaderConstant.SECOND_REQUEST_URL);
			LOGGER.debug("The second url is {}", url);
			// The wait time comes from the timeToWait property and must parse as an int.
			int time = Integer.parseInt(LoaderUtils.getKey(properties,
					LoaderConstant.TIME_TO_WAIT));
			LOGGER.debug("The wait time is {}", time);
			int returnState = LoaderUtils.waitForFinish(url, jobCode, time,
					Integer.parseInt(timeoutString), getMessages, isStopping, properties);
			LOGGER.warn("Executed {} with exit status= {}", jobID, returnState);
			// The status returned by waitForFinish becomes the process exit code directly.
			System.exit(returnState);
		} catch (Exception e) {
			LOGGER.error("Error: ", e);
			System.exit(LoaderConstant.ERROR_STATUS);
		}

	}
}
