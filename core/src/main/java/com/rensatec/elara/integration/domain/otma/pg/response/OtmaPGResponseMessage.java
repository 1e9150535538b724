package com.rensatec.elara.integration.domain.otma.pg.response;

import com.rensatec.elara.integration.domain.common.ResponseMessage;

/** OTMA PG response. */
public class OtmaPGResponseMessage extends ResponseMessage {
}
