package com.rensatec.elara.integration.domain.otma.request;

import com.rensatec.elara.integration.domain.common.RequestMessage;

/** OTMA request. */
public class OtmaRequestMessage extends RequestMessage {
}
