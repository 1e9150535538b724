package com.rensatec.elara.logical.provisioning.parser;

/** One header field of the PG messages, by its name in the header. */
public class DataField {

	private final String name;

	public DataField(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
