package com.rensatec.elara.integration.domain.ps9.response;

import com.rensatec.elara.integration.domain.common.ResponseMessage;

/** PS9 response. */
public class PS9MessageResponse extends ResponseMessage {
}
