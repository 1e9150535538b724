package com.rensatec.elara.integration.domain.ps9.request;

import com.rensatec.elara.integration.domain.common.RequestMessage;

/** PS9 request. */
public class PS9MessageRequest extends RequestMessage {
}
