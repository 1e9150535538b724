/*
 * Declares a single operation mapping a PS9MessageRequest to a PS9MessageResponse, with no
 * attachment overload.
 */
package com.rensatec.elara.integration.physical.protocol.ws;

import com.rensatec.elara.integration.domain.ps9.request.PS9MessageRequest;
import com.rensatec.elara.integration.domain.ps9.response.PS9MessageResponse;

public interface PS9WebService {

	public PS9MessageResponse servicePs9Xml(PS9MessageRequest request);

}
