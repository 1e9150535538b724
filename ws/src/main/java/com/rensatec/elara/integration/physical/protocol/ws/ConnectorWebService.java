/*
 * Declares one request-to-response operation, overloaded with and without a binary file.
 */
package com.rensatec.elara.integration.physical.protocol.ws;

import com.rensatec.elara.integration.logical.utilities.parser.xml.request.MessageRequest;
import com.rensatec.elara.integration.logical.utilities.parser.xml.response.MessageResponse;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlMimeType;

public interface ConnectorWebService {

	public MessageResponse serviceXaqXml(MessageRequest request);

	/**
	 * The octet-stream MIME type marks the file as raw bytes for XML binding.
	 */
	public MessageResponse serviceXaqXml(MessageRequest request, @XmlMimeType("application/octet-stream") DataHandler file);

}
