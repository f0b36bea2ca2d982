/*
 * Parses a DBGP status reply into a reason and a status, plus the stopped location and any
 * exception when the reply has a message child. deserialize must run before the getters, which
 * otherwise return null or 0. It calls the base deserialize first and then reads the root
 * element's attributes. It throws IOException when either status or reason is missing.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.util.List;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

/**
 * DBGP <b>status</b> command
 */
public class StatusResponse extends DbgpResponse {

    private DbgpStatus myStatus;
    private DbgpReason myReason;
    private String myUrl;
    private DbgpExceptionBreak myException;
    private int myLineNumber;

    @Override
    public DbgpInputMessage deserialize(final Document packet) throws IOException {

        super.deserialize(packet);

        final String status = packet.getRootElement().getAttributeValue("status");
        final String reason = packet.getRootElement().getAttributeValue("reason");

        // Both attributes are required, so a reply missing either one fails here, before any field
        // is set.
        if ((reason == null) || (status == null)) {
            throw new IOException("Deserialization exception: Status response: status or reason is null");
        }

        myReason = DbgpReason.deserialize(reason);
        myStatus = DbgpStatus.deserialize(status);

        Element messageTag = packet.getRootElement().getChild("message", DbgpUtil.XDEBUG_NAMESPACE);
        if (messageTag != null) {
            myUrl = DbgpUtil.decodeUrl(messageTag.getAttributeValue("filename"));
            // XDebug is 1-based
            final String line = messageTag.getAttributeValue("lineno");
            // parseInt falls back to 0 when lineno is absent or not numeric, so that case stores
            // -1. For example, lineno 12 is stored as index 11.
            myLineNumber = StringUtilRt.parseInt(line, 0) - 1;

            final String exceptionName = messageTag.getAttributeValue("exception");
            if (StringUtil.isNotEmpty(exceptionName)) {
                final List<Content> content = packet.getRootElement().getContent();
                // The exception description is the value of the root element's first content node,
                // not of the message element. With no content it is the empty string.
                final String description = !content.isEmpty() ? content.get(0).getValue() : "";
                myException = new DbgpExceptionBreak(exceptionName, description);
            }
        }

        return this;
    }

    public DbgpReason getReason() {
        return myReason;
    }

    public DbgpStatus getStatus() {
        return myStatus;
    }

    public String getUrl() {
        return myUrl;
    }

    public int getLineNumber() {
        return myLineNumber;
    }

    public DbgpExceptionBreak getException() {
        return myException;
    }
}
