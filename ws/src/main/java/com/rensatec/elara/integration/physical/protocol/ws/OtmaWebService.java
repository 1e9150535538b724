/*
 * Declares a single operation that takes an OtmaRequestMessage and returns an OtmaResponseMessage,
 * with no attachments.
 */
package com.rensatec.elara.integration.physical.protocol.ws;

import com.rensatec.elara.integration.domain.otma.request.OtmaRequestMessage;
import com.rensatec.elara.integration.domain.otma.response.OtmaResponseMessage;

public interface OtmaWebService {

	public OtmaResponseMessage serviceOtmaXml(OtmaRequestMessage request);

}
