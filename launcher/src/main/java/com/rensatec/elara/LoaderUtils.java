package com.rensatec.elara;

import com.rensatec.elara.batch.domain.BatchExecutionStatus;
import com.rensatec.elara.batch.domain.JobStatus;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class LoaderUtils.
 */
public final class LoaderUtils {
	
	/** The Constant LOGGER. */
	static final Logger LOGGER = LoggerFactory.getLogger(LoaderUtils.class);
	
	/** The entorno. */
	static String entorno;
	
	/**
	 * Instantiates a new loader utils.
	 */
	private LoaderUtils() {
		
	}
	
	/**
	 * Check params list.
	 *
	 * @param args the args
	 * @return true, if successful
	 */
	public static boolean checkParamsList(String [] args) {
		printParams(args);

		boolean correct = true;

		// list needs exactly three arguments: operation, job name and number of instances.
		if (args.length != 3) {
			correct = false;
			LOGGER.error("For listing the execution IDs you need 3 params: operacion, jobName aand number of instances "
					+ "you want to retrieve information of: ./LanzadorBatch.sh list job_name num_instances");	
		}

		return correct;
	}
	
	/**
	 * Check params general.
	 *
	 * @param args the args
	 * @return true, if successful
	 */
	public static boolean checkParamsGeneral(String [] args) {
		printParams(args);
		
		boolean correct = true;
		
		// At least the job name or execution ID must follow the operation.
		if (args.length < 2) {
			correct = false;
			LOGGER.error("At leat you need to give the job name for the start or the job execution id for the stop/restart. ");
			LOGGER.error("Call signature: LanzadorBatch.sh [<OPERATION>] <JOB_ID> [<PARAMETER=VALUE> ...]");
			LOGGER.error("OPERATION default is start.");
		}
		
		return correct;
	}

	/**
	 * Prints the params.
	 *
	 * @param args the args
	 */
	private static void printParams(String [] args) {
		// The parameter string is built only when debug logging is on.
		if(LOGGER.isDebugEnabled()) {
			StringBuilder paramsString = new StringBuilder();
			paramsString.append("[");
			
			for (int i = 0; i < args.length; i++) {
				paramsString.append(args[i]);
				if( i < args.length -1) {
					paramsString.append(",");
				}
			}
			paramsString.append("]");
			LOGGER.debug("Checking params {}", paramsString);
		}
	}
	




	/**
	 * Gets the properties.
	 *
	 * @return the properties
	 */
	public static Properties getProperties(){
		FileInputStream file = null;
		Properties prop = new Properties();
		
		try {
			String propertiesFileName = createLauncherPropertiesAbsoutePath();
			file = new FileInputStream(propertiesFileName);
			prop.load(file);
			
		} catch (Exception e) {
			System.out.println("Error loading properties " + e);
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					System.out.println("Error closing properties file " + e);
				}
			}
		}
		
		return prop;
	}


	/**
	 * Creates the launcher properties absoute path.
	 *
	 * @return the string
	 */
	private static String createLauncherPropertiesAbsoutePath() {
		
		// entorno must be set through setEntorno first; the result is entorno followed by
		// "/qwpj/online/cfg/entorno/loader.properties".
		return entorno.concat(LoaderConstant.QWPJ_PROPERTIES_LAUNCHER_RELATIVE_PATH.concat(LoaderConstant.PROPERTIES_FILE_NAME));
	}
	


	/**
	 * Gets the key.
	 *
	 * @param properties the properties
	 * @param key the key
	 * @return the key
	 */
	public static String getKey(Properties properties, String key){
		LOGGER.debug("Getting key {} from the properties file", key);
		if(!existsKey(properties, key)){
			LOGGER.error("Error: The value {} does not exist in the properties file", key);
			// A missing key ends the JVM with exit code -69 instead of returning null.
			System.exit(LoaderConstant.ERROR_STATUS);
		}
		return (String) properties.get(key);	
	}
	

	
	/**
	 * Exists key.
	 *
	 * @param properties the properties
	 * @param key the key
	 * @return true, if successful
	 */
	public static boolean existsKey(Properties properties, String key){
		LOGGER.debug("Checking if the key {} exists int the properties file", key);
		// get reads only entries stored directly in this Properties, not any defaults.
		return properties.get(key)!=null;
	}
	
	/**
	 * Send request.
	 *
	 * @param site the site
	 * @param params the params
	 * @param timeout the timeout
	 * @return the string
	 */
	public static String sendRequest(String site, String params, int timeout){
		LOGGER.debug("Sending request to the site {} with the params {}", site, params);
		StringBuilder response = new StringBuilder();
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		InputStream is = null;
		site = buildUrlForMonitoring(site, params);
		try {
			URL url = new URL(site);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			// The same timeout in milliseconds applies to connecting and to each read.
			conn.setReadTimeout(timeout);
			conn.setConnectTimeout(timeout);
			wr = new OutputStreamWriter(conn.getOutputStream());
			// The params are sent as the request body even when they were also added to the URL
			// for monitoring.
			wr.write(params);
			wr.flush();

			// Get the response
			is = conn.getInputStream();
			rd = new BufferedReader(new InputStreamReader(is));
			long tInic = System.currentTimeMillis();
			// Do not wait more than 10 hours
			long actualTime = 0;
			long timeBeforeWhile = System.currentTimeMillis();
			boolean continueWait  = true;
			String line;
			while ((line = rd.readLine()) != null &&  continueWait ){
				if (line != null) {
					response.append(line);
				}
				actualTime = System.currentTimeMillis();
				// Reading stops after 36000000 ms, which is 10 hours since the first line arrived;
				// the limit is checked only after each line is read.
				continueWait  = ((actualTime - tInic) < LoaderConstant.BATCH_RESPONSE_TIMEOUT);
			}
			LOGGER.warn("Time consumed for method sendRequest are: {}",(System.currentTimeMillis() - timeBeforeWhile));
		}
		catch (SocketTimeoutException ex) {
			LOGGER.error("Error sending the request to the site {} with the params {} TIMEOUT EXCEPTION", site, params);
			// A timeout yields the JOB_TIMEOUT code as the whole response, so callers parse it
			// like a server status.
			response.append(BatchExecutionStatus.JOB_TIMEOUT.getCode());
		}
		catch (Exception e) {
			LOGGER.error("Error sending the request to the site " + site + " with the params " + params, e);
			response.append(BatchExecutionStatus.JOB_LAUNCHER_UNKNOW.getCode());
		}
		finally {
			try{
				if(wr != null){
					LOGGER.debug("Closing the writer");
					wr.close();
				}
				if(rd != null){
					LOGGER.debug("Closing the reader");
					rd.close();
				}
			if(is != null){
				LOGGER.debug("Closing the stream");
				is.close();
			}
			}catch(IOException ex){
				LOGGER.error("Error closing the reader, the writer or the stream");
				// -69 is appended after whatever was already read, so a failed close changes the
				// returned text.
				response.append(LoaderConstant.ERROR_STATUS);
			}
		}
		LOGGER.warn("The request to the site {} with the params {} was the response {}", site, params, response);
		return response.toString();
	}
	
	/**
	 * Builds the url for monitoring.
	 *
	 * @param site the site
	 * @param params the params
	 * @return the string
	 */
	private static String buildUrlForMonitoring(String site, String params) {
		String siteMonitor = site;
		if(params.contains("monitor=true")) {
			siteMonitor = site.concat("?monitor=true");
			LOGGER.warn("Building url for monitoring Job");
		}
		return siteMonitor;
	}


	/**
	 * Compose string params for start.
	 *
	 * @param paramsArray the params array
	 * @return the string
	 */
	public static String composeStringParamsForStart(String [] paramsArray){
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("composeStringParamsForStart of: {}", Arrays.toString(paramsArray));
		}
		StringBuilder data = new StringBuilder();
		data.append(LoaderConstant.JOB_OPERATION).append(paramsArray[LoaderConstant.OPERATION_ARRAY_POS]);
		data.append(LoaderConstant.AND);
		data.append(LoaderConstant.JOB_TRANSACTION).append(paramsArray[LoaderConstant.JOB_NAME_ARRAY_POS]);
		// Extra PARAMETER=VALUE pairs are joined with "&", e.g. {"start","JOB1","a=1","b=2"} gives
		// "jobOperation=start&jobTransaction=JOB1&a=1&b=2".
		for (int i = LoaderConstant.ARGUMENTS_START_ARRAY_POS; i < paramsArray.length; i++) {
			if(i == LoaderConstant.ARGUMENTS_START_ARRAY_POS){
				data.append(LoaderConstant.AND);
			}
			data.append(paramsArray[i]);
			if(i  < paramsArray.length -1){
				data.append(LoaderConstant.AND);
			}
		}
		LOGGER.debug("composition result: {}", data);
		return data.toString();
	}


	/**
	 * Compose string params job execution id.
	 *
	 * @param paramsArray the params array
	 * @return the string
	 */
	public static String composeStringParamsJobExecutionId(String [] paramsArray){
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("composeStringParamsJobExecutionId of : {}", Arrays.toString(paramsArray));
		}
		StringBuilder data = new StringBuilder();
		data.append(LoaderConstant.JOB_OPERATION).append(paramsArray[LoaderConstant.OPERATION_ARRAY_POS]);
		data.append(LoaderConstant.AND);
		data.append(LoaderConstant.JOB_EXECUTION_ID).append(paramsArray[1]);
		LOGGER.debug("composition result: {}", data);
		return data.toString();
	}
	

	/**
	 * Compose string params job name.
	 *
	 * @param paramsArray the params array
	 * @return the string
	 */
	public static String composeStringParamsJobName(String [] paramsArray){
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("composeStringParamsJobName of : {}", Arrays.toString(paramsArray));
		}
		StringBuilder data = new StringBuilder();
		// Needs at least three elements: operation, job name and number of instances, as checked
		// by checkParamsList.
		data.append(LoaderConstant.JOB_OPERATION).append(paramsArray[LoaderConstant.OPERATION_ARRAY_POS]);
		data.append(LoaderConstant.AND);
		data.append(LoaderConstant.JOB_EXECUTION_NAME).append(paramsArray[LoaderConstant.JOB_NAME_ARRAY_POS]);
		data.append(LoaderConstant.AND);
		data.append(LoaderConstant.JOB_NUMBER_INSTANCES).append(paramsArray[LoaderConstant.NUMBER_INSTANCES_ARRAY_POS]);
		LOGGER.debug("composition result: {}", data);
		return data.toString();
	}
	
	/**
	 * Wait for finish.
	 *
	 * @param url the url
	 * @param jobCode the job code
	 * @param timeToWait the time to wait
	 * @param timeout the timeout
	 * @param getMessages the get messages
	 * @param isStopping the is stopping
	 * @param proper the proper
	 * @return the int
	 */
	public static int waitForFinish(String url, int jobCode, int timeToWait, int timeout, boolean getMessages, boolean isStopping, Properties proper){
		LOGGER.debug("Waiting for the final of the job {}", jobCode);
		StringBuilder stringParams = new StringBuilder();
		stringParams.append("jobExecution=").append(jobCode);
		String exitCode=LoaderConstant.VACIO;
		boolean firstTime=true;
		long timeBeforeDo = System.currentTimeMillis();
		do{
			// The first status request goes out at once; only later rounds sleep timeToWait
			// milliseconds first.
			if(!firstTime){
				LOGGER.debug("Waiting {} millisecons to do other request to the site {} with the params {} for the job {}", timeToWait, url, stringParams, jobCode);
				try {
					Thread.sleep(timeToWait);
				} catch (InterruptedException e) {
					LOGGER.error("Error waiting for the final of the job " + jobCode + ". Exception: " ,e);
					// An interrupted wait ends polling with -69 instead of a job status.
					return LoaderConstant.ERROR_STATUS;
				}
			}
			firstTime=false;
			LOGGER.debug("Sending a request to the site {} with the params {} for the job {}", url, stringParams, jobCode);			
			String response = sendRequest(url, stringParams.toString(), timeout);
			// The response has the form "code::message::message...", and only the part before the
			// first "::" is the status code.
			exitCode = response.split("::")[0];
			//retries with error 404; an empty code is left for the STARTING fallback below
			if(!exitCode.equals(LoaderConstant.VACIO)) {
				exitCode = String.valueOf(retriesJobCode(exitCode, stringParams.toString(), url, isStopping, proper));
			}

			doGetMessage(getMessages, response);
			if(exitCode.equals(LoaderConstant.VACIO)) {
				exitCode = JobStatus.STARTING.getCode().toString();				
			} else if(isStopping && Long.valueOf(exitCode).equals(JobStatus.STOPPED.getCode())) {
				exitCode = JobStatus.COMPLETED.getCode().toString();
			}
		}while(Long.valueOf(exitCode).equals(JobStatus.STARTING.getCode()) || Long.valueOf(exitCode).equals(JobStatus.STARTED.getCode()) 
				|| Long.valueOf(exitCode).equals(JobStatus.STOPPING.getCode()));
		LOGGER.warn("Time consumed for method waitForFinish are: {}",(System.currentTimeMillis() - timeBeforeDo));
		return Integer.valueOf(exitCode);
	}

	/**
	 * Do get message.
	 *
	 * @param getMessages the get messages
	 * @param response the response
	 */
	private static void doGetMessage(boolean getMessages, String response) {
		if(getMessages){
			String [] listMessages = response.split("::");
			// Element 0 is the status code, so only the messages after it are logged.
			for (int i = 1; i < listMessages.length; i++) {
				LOGGER.error(listMessages[i]);	
			}
		}
	}
	
	/**
	 * Sets the entorno.
	 *
	 * @param entorno the new entorno
	 */
	public static void setEntorno(String entorno) {
		LoaderUtils.entorno = entorno;
	}

	/**
	 * Retries job code.
	 *
	 * @param exitCode the exit code
	 * @param stringParams the string params
	 * @param url the url
	 * @param isStopping the is stopping
	 * @param proper the proper
	 * @return the int
	 */
	static int retriesJobCode(String exitCode, String stringParams, String url, boolean isStopping, Properties proper){
		// All three retry settings are read before the code is checked, so a missing key ends the
		// process with -69 even when no retry is needed.
		int jobCode = Integer.parseInt(exitCode);
		String numRetry = LoaderUtils.getKey(proper, LoaderConstant.NUMBER_OF_TRIES);
		Long sleep404 = Long.parseLong(LoaderUtils.getKey(proper, LoaderConstant.SLEEP_404));
		String timeoutToWait404 = LoaderUtils.getKey(proper, LoaderConstant.TIME_TO_WAIT_404);
		// Only JOB_LAUNCHER_UNKNOW is retried, up to numberOfTries times, each retry after
		// sleep404 ms and with timeToWaitAfter404 as its timeout.
		if(jobCode == BatchExecutionStatus.JOB_LAUNCHER_UNKNOW.getCode()) {
			int count = 0;
			while(count != Integer.parseInt(numRetry) && jobCode == BatchExecutionStatus.JOB_LAUNCHER_UNKNOW.getCode()) {

				try {
					Thread.sleep(sleep404);
				} catch (InterruptedException e) {
					LOGGER.error("Thread is interrupted ", e);
					Thread.currentThread().interrupt();
					System.exit(LoaderConstant.ERROR_STATUS);
				}
				LOGGER.warn("Retries {} when return 404", count);
				jobCode = Integer.parseInt(LoaderUtils.sendRequest(url, stringParams, Integer.parseInt(timeoutToWait404)).split("::")[0]);
				count++;
			}
		}
		// Any negative code left after the retries ends the JVM from inside manageJobCode, so the
		// return below only happens for non-negative codes.
		manageJobCode(jobCode, stringParams, isStopping);

		return jobCode;
	}
	
	/**
	 * Manage job code.
	 *
	 * @param jobCode the job code
	 * @param stringParams the string params
	 * @param isStopping the is stopping
	 */
	private static void manageJobCode(int jobCode, String stringParams, boolean isStopping) {
		if (jobCode < 0) {
			if (jobCode == BatchExecutionStatus.NO_SUCH_JOB_EXCEPTION.getCode()) {
				writeErrorOnConsole(stringParams, LoaderConstant.MESSAGE_ERROR_NO_SUCH_JOB);
			} else if (jobCode == BatchExecutionStatus.JOB_EXECUTION_ALREADY_RUNING_EXCEPTION.getCode()) {
				writeErrorOnConsole(stringParams, LoaderConstant.MESSAGE_ERROR_ALREADY_RUNNING);	
			} else if (jobCode == BatchExecutionStatus.JOB_PARAMETERS_INVALID_EXCEPTION.getCode()) {
				writeErrorOnConsole(stringParams, LoaderConstant.MESSAGE_ERROR_PARAMETERS_INVALID);
			} else if (jobCode == BatchExecutionStatus.JOB_TIMEOUT.getCode()) {
				writeErrorOnConsole(stringParams, LoaderConstant.MESSAGE_ERROR_SERVER_TIMEOUT);
			} else if (jobCode == BatchExecutionStatus.JOB_LAUNCHER_UNKNOW.getCode()) {
				writeErrorOnConsole(stringParams, LoaderConstant.MESSAGE_ERROR_RETRY);
			} else if (jobCode == BatchExecutionStatus.JOB_GENERAL_EXCEPTION.getCode() && isStopping) {
				writeErrorOnConsole(stringParams, LoaderConstant.MESSAGE_ERROR_ID_EXECUTION);
				jobCode = 5;
			} else {
				writeErrorOnConsole(stringParams, LoaderConstant.MESSAGE_ERROR_GENERAL_EXCEPTION);
			}
			// The exit status is the negative job code itself, except in the stop case above.
			System.exit(jobCode);
		}
	}

	/**
	 * Write error on console.
	 *
	 * @param stringParams the string params
	 * @param error the error
	 */
	static void writeErrorOnConsole(String stringParams, String error) {
		String jobName = LoaderConstant.VACIO;
		String jobOperation = LoaderConstant.VACIO;
		String jobId = LoaderConstant.VACIO;
		// "hh" is the 12-hour clock, so the time stamp has no AM/PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
		String timeStamp  = sdf.format(new Date());
		StringBuilder insertedMessage = new StringBuilder();

		if(stringParams != null) {
			String [] params = stringParams.split(LoaderConstant.AND);
			for (int i = 0; i < params.length; i++) {
				if(params[i].contains(LoaderConstant.JOB_TRANSACTION) || params[i].contains(LoaderConstant.JOB_EXECUTION_NAME)) {
					jobName = params[i].substring((params[i].indexOf('=') + 1));
				} else if(params[i].contains(LoaderConstant.JOB_OPERATION)) {
					jobOperation = params[i].substring((params[i].indexOf('=')+1));
				}else if(params[i].contains(LoaderConstant.JOB_EXECUTION_ID)) {
					jobId = params[i].substring((params[i].indexOf('=')+1));
				}
			}
			// Stop and restart lines put the execution ID in the second field; other operations
			// put the job name in the third, e.g. "10:15:00;;JOB1;ERROR;INVALID INPUT PARAMETERS".
			if(jobOperation.equals(LoaderConstant.STOP) || jobOperation.equals(LoaderConstant.RESTART)){
				insertedMessage.append(timeStamp).append(";").append(jobId).append(";;");
			} else {
				insertedMessage.append(timeStamp).append(";;").append(jobName).append(";");
			}		
			insertedMessage.append("ERROR;");
			insertedMessage.append(error);
			LOGGER.error("Error sending request: {}", insertedMessage);
		} else {
			insertedMessage.append(timeStamp).append(";").append(";").append(";;");
			insertedMessage.append("ERROR;");
			insertedMessage.append(error);
			LOGGER.error("Error sending request: {}", insertedMessage);
		}
	}
}
