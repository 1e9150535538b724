package com.rensatec.elara.integration.domain.otma.pg.apx.request;

import com.rensatec.elara.integration.domain.common.RequestMessage;

/** OTMA PG APX request; its header names the APX variant. */
public class OtmaPgApxRequestMessage extends RequestMessage {
}
