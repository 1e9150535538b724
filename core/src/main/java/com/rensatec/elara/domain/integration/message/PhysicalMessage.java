/*
 * Carries one message between the physical and logical layers: the protocol and format tags, the
 * body object, the id, and either a single attached file or a map of named files. The facade reads
 * the tags to pick the response type and copies protocol, format and id onto its answer, so a
 * request and its response share one id.
 */
package com.rensatec.elara.domain.integration.message;

import com.rensatec.elara.domain.integration.enumerated.ExtendedLogicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.LogicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.MessageFormat;
import com.rensatec.elara.domain.integration.enumerated.PhysicalProtocol;

import java.util.Map;

import javax.activation.DataHandler;

/**
 * A message as the physical layer hands it to the logical layer, and back: its body is the request
 * or the response object, with the files that travel with it.
 */
public class PhysicalMessage {

    private final String origin;
    private final PhysicalProtocol physicalProtocol;
    private final LogicalProtocol logicalProtocol;
    private final MessageFormat messageFormat;
    /**
     * On the way in this is either a RequestMessage subclass or an OtmaPgApxRestRequestMessage,
     * and on the way out the matching response object; the facade tells the two request shapes
     * apart with instanceof.
     */
    private final Object messageBody;
    private final String messageId;
    private final boolean synchronous;
    /**
     * Set only by the DataHandler constructor and null otherwise; the facade reads it only when
     * files is null.
     */
    private DataHandler file;
    /**
     * Set only by the map constructor; when present it takes precedence over file in the facade.
     */
    private Map<String, byte[]> files;
    private ExtendedLogicalProtocol extendedLogicalProtocol;

    /**
     * Base constructor; the other two delegate here first and then add their attachment, so no
     * constructor sets both file and files.
     */
    public PhysicalMessage(final String origin, final PhysicalProtocol physicalProtocol, final LogicalProtocol logicalProtocol,
            final MessageFormat messageFormat, final Object messageBody, final String messageId, final boolean synchronous) {
        this.origin = origin;
        this.physicalProtocol = physicalProtocol;
        this.logicalProtocol = logicalProtocol;
        this.messageFormat = messageFormat;
        this.messageBody = messageBody;
        this.messageId = messageId;
        this.synchronous = synchronous;
    }

    public PhysicalMessage(final String origin, final PhysicalProtocol physicalProtocol, final LogicalProtocol logicalProtocol,
            final MessageFormat messageFormat, final Object messageBody, final String messageId, final DataHandler file,
            final boolean synchronous) {
        this(origin, physicalProtocol, logicalProtocol, messageFormat, messageBody, messageId, synchronous);
        this.file = file;
    }

    public PhysicalMessage(final String origin, final PhysicalProtocol physicalProtocol, final LogicalProtocol logicalProtocol,
            final MessageFormat messageFormat, final Object messageBody, final String messageId, final Map<String, byte[]> files,
            final boolean synchronous) {
        this(origin, physicalProtocol, logicalProtocol, messageFormat, messageBody, messageId, synchronous);
        this.files = files;
    }

    public PhysicalProtocol getPhysicalProtocol() {
        return physicalProtocol;
    }

    public LogicalProtocol getLogicalProtocol() {
        return logicalProtocol;
    }

    public MessageFormat getMessageFormat() {
        return messageFormat;
    }

    public Object getMessageBody() {
        return messageBody;
    }

    public String getMessageId() {
        return messageId;
    }

    public DataHandler getFile() {
        return file;
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }

    public void setExtendedLogicalProtocol(final ExtendedLogicalProtocol extendedLogicalProtocol) {
        this.extendedLogicalProtocol = extendedLogicalProtocol;
    }
}
