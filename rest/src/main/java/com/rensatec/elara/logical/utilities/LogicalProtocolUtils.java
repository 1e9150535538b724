package com.rensatec.elara.logical.utilities;

/** Names of the accessors of a header field, for example getSequenceID for sequenceID. */
public class LogicalProtocolUtils {

	public String getGetterName(String fieldName) {
		return "get" + capitalize(fieldName);
	}

	public String getSetterName(String fieldName) {
		return "set" + capitalize(fieldName);
	}

	private static String capitalize(String fieldName) {
		return Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
	}
}
