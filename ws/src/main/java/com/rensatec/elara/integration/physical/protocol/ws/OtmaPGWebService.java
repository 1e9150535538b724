/*
 * Declares a single operation that takes an OtmaPGRequestMessage and returns an
 * OtmaPGResponseMessage, with no attachments.
 */
package com.rensatec.elara.integration.physical.protocol.ws;

import com.rensatec.elara.integration.domain.otma.pg.request.OtmaPGRequestMessage;
import com.rensatec.elara.integration.domain.otma.pg.response.OtmaPGResponseMessage;

public interface OtmaPGWebService {

	public OtmaPGResponseMessage serviceOtmaPGXml(OtmaPGRequestMessage request);

}
