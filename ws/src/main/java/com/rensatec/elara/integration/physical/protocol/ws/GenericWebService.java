/*
 * Declares a single operation mapping a generic message request to its generic message response,
 * with no attachments.
 */
package com.rensatec.elara.integration.physical.protocol.ws;

import com.rensatec.elara.integration.domain.generic.request.GenericMessageRequest;
import com.rensatec.elara.integration.domain.generic.response.GenericMessageResponse;

public interface GenericWebService {

	public GenericMessageResponse serviceGenericXml(GenericMessageRequest request);

}
