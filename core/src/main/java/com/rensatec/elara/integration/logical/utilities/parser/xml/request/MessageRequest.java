package com.rensatec.elara.integration.logical.utilities.parser.xml.request;

import com.rensatec.elara.integration.domain.common.RequestMessage;

/** XAQ request. */
public class MessageRequest extends RequestMessage {
}
