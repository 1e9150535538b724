package com.rensatec.elara.integration.logical.utilities.parser.xml.response;

import com.rensatec.elara.integration.domain.common.ResponseMessage;

/** XAQ response. */
public class MessageResponse extends ResponseMessage {
}
