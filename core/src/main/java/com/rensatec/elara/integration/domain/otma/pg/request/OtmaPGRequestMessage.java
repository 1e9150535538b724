package com.rensatec.elara.integration.domain.otma.pg.request;

import com.rensatec.elara.integration.domain.common.RequestMessage;

/** OTMA PG request. */
public class OtmaPGRequestMessage extends RequestMessage {
}
