package com.rensatec.elara.integration.domain.otma.response;

import com.rensatec.elara.integration.domain.common.ResponseMessage;

/** OTMA response. */
public class OtmaResponseMessage extends ResponseMessage {
}
