package com.rensatec.elara.physical.id.handler;

import java.util.UUID;

/** Gives each message that enters the program its own id. */
public class IdHandlerService {

    public String createID() {
        return UUID.randomUUID().toString();
    }
}
