package com.rensatec.elara.integration.domain.generic.request;

import com.rensatec.elara.integration.domain.common.RequestMessage;

/** Generic request. */
public class GenericMessageRequest extends RequestMessage {
}
