/*
 * Holds the fixed values the launcher shares: console error messages, property keys, operation
 * names, argument positions, exit statuses, and the fragments used to build and parse HTTP request
 * and response strings. LoaderMain matches arguments against the operation names, resolves URLs
 * and timeouts through the property keys, and splits list responses on the response prefixes. The
 * private constructor keeps the class from being instantiated.
 */
package com.rensatec.elara;

/**Clase que contiene las constantes.**/
public class LoaderConstant {

	//Constantes sobre la clasificación de los fallos
	static final String MESSAGE_ERROR_NO_SUCH_JOB = "GENERIC ERROR, CHECK THE TRACES OF THE JOB EXECUTION";
	static final String MESSAGE_ERROR_ALREADY_RUNNING = "THE JOB IS ALREADY EXECUTING WITH THE SAME PARAMETERS";
	static final String MESSAGE_ERROR_PARAMETERS_INVALID = "INVALID INPUT PARAMETERS";
	static final String MESSAGE_ERROR_SERVER_TIMEOUT = "TIMEOUT WAITING FOR SERVER RESPONSE";
	static final String MESSAGE_ERROR_GENERAL_EXCEPTION = "UNCONTROLLED ERROR";
	/**
	 * The list path writes this to the console when the response lacks the instance delimiter,
	 * yields no instances, or carries the no-executions marker.
	 */
	static final String MESSAGE_ERROR_LIST_EXCEPTION = "NO EXECUTION HAS BEEN RECOVERED FOR THIS ID";	
	static final String MESSAGE_ERROR_ID_EXECUTION = "THE ID OF THE RUNNING JOB WAS NOT FOUND";
	static final String MESSAGE_ERROR_RETRY = "MAX NUMBER OF RETRIES OF LAUNCHER REQUEST";
	
	
	//Constantes sobre el nombre de las URL
	static final String LIST_REQUEST_URL = "listRequestURL";
	/**
	 * These are keys looked up in the loaded properties with LoaderUtils.getKey, not URLs
	 * themselves.
	 */
	static final String FIRST_REQUEST_URL = "firstRequestURL";
	static final String SECOND_REQUEST_URL = "secondRequestURL";
	
	
	//Constantes para obtener claves de properties
	static final String PATH_LOGS_LANZADORBATCH="pathlogsLanzadorBatch";
	static final String TIME_TO_WAIT = "timeToWait";
	static final String TIMEOUT = "timeout";
	static final String LOG4J_PROP_NAME = "log4j/log4j.properties";
	/**
	 * A list response is searched for this marker; when it is present the response is not parsed
	 * and only the no-execution error is printed.
	 */
	static final String NO_JOB_EXECUTIONS = "NoJobExecutions";
	static final String VACIO = "";
	static final String BATCH_LOG_PROPERTY="batch.log.qwpj.launcher.file";
	static final String NUMBER_OF_TRIES = "numberOfTries";
	static final String TIME_TO_WAIT_404 = "timeToWaitAfter404";
	static final String SLEEP_404 = "sleep404";
	static final long BATCH_RESPONSE_TIMEOUT = 36000000;
	
	//Constantes sobre los parámetros del Lanzador
	static final String START = "start";
	static final String STOP = "stop";
	static final String RESTART = "restart";
	static final String LIST = "list";
	
	/**
	 * Process exit codes: ERROR_STATUS on each failure path in LoaderMain, OK_STATUS only after a
	 * successful listing.
	 */
	static final int ERROR_STATUS = -69;
	static final int OK_STATUS = 1;
	
	/**
	 * Indexes into the normalized argument array, where the operation is always first and the
	 * trailing environment argument has been removed.
	 */
	static final int OPERATION_ARRAY_POS = 0;
	static final int JOB_NAME_ARRAY_POS = 1;
	static final int ARGUMENTS_START_ARRAY_POS = 2;
	
	//properties file name and path
	static final String PROPERTIES_FILE_NAME = "loader.properties";
	static final String QWPJ_PROPERTIES_LAUNCHER_RELATIVE_PATH = "/qwpj/online/cfg/entorno/";
	
	//Parametros mandandos por http
	/*
	 * jobOperation=[start/restart/stop]&jobTransaction=[transactionName]&param1=value1&
	 * */
	
	static final String JOB_OPERATION = "jobOperation=";
	static final String JOB_TRANSACTION = "jobTransaction=";
	static final String AND = "&";
	static final String JOB_EXECUTION_NAME = "jobExecutionName=";
	
	//Receiving http response variables
	static final String JOB_EXECUTION_ID = "jobExecutionId=";
	/**
	 * A list response is split on these in turn: first into instances, then into executions, then
	 * each execution into its id and its summary.
	 */
	static final String JOB_INSTANCES_ID = "jobInstanceId=";
	static final String JOB_EXECUTION_INSTANCES_ID = "jobExecutionInstanceId=";
	static final String JOB_EXECUTION_SUMMARY = "jobExecutionSummary=";
	static final int NUMBER_INSTANCES_ARRAY_POS = 2;
	static final String JOB_NUMBER_INSTANCES = "jobNumberInstances=";
	
	/**Constructor privado para que no se pueda instanciar la clase.**/
	private LoaderConstant() {
		
	}
}
