package com.rensatec.elara.integration.domain.generic.response;

import com.rensatec.elara.integration.domain.common.ResponseMessage;

/** Generic response. */
public class GenericMessageResponse extends ResponseMessage {
}
