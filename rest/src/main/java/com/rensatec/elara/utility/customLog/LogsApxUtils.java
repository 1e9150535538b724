package com.rensatec.elara.utility.customLog;

import com.rensatec.elara.utility.customLog.types.LoggerLevelType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/** Writes the REST layer's log through SLF4J at a level given as a value. */
public class LogsApxUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogsApxUtils.class);

	public boolean isLevelLogActive(LoggerLevelType level) {
		return LOGGER.isEnabledForLevel(Level.valueOf(level.name()));
	}

	public void writeLog(LoggerLevelType level, String text) {
		LOGGER.atLevel(Level.valueOf(level.name())).log(text);
	}

	/** The pattern takes its arguments in {} placeholders. */
	public void writeLog(LoggerLevelType level, String pattern, String[] arguments) {
		LOGGER.atLevel(Level.valueOf(level.name())).log(pattern, (Object[]) arguments);
	}
}
