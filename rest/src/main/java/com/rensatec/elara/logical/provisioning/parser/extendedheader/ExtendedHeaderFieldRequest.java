package com.rensatec.elara.logical.provisioning.parser.extendedheader;

import com.rensatec.elara.logical.provisioning.parser.DataField;

import java.util.List;

/** The extended header fields of a PG message, which go in and come back out. */
public class ExtendedHeaderFieldRequest {

	private final List<GenHeader> genHeader;

	public ExtendedHeaderFieldRequest(List<GenHeader> genHeader) {
		this.genHeader = genHeader;
	}

	public List<GenHeader> getGenHeader() {
		return genHeader;
	}

	public static class GenHeader extends DataField {
		public GenHeader(String name) {
			super(name);
		}
	}
}
