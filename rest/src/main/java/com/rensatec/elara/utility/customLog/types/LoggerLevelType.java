package com.rensatec.elara.utility.customLog.types;

/** Log levels of LogsApxUtils, those of SLF4J. */
public enum LoggerLevelType {
	TRACE, DEBUG, INFO, WARN, ERROR
}
