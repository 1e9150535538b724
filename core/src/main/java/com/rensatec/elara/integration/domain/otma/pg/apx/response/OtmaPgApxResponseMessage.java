package com.rensatec.elara.integration.domain.otma.pg.apx.response;

import com.rensatec.elara.integration.domain.common.ResponseMessage;

/** OTMA PG APX response. */
public class OtmaPgApxResponseMessage extends ResponseMessage {
}
