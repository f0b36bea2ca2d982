/*
 * Reads one XML packet at a time from the phpdbg input stream and turns it into a typed message
 * object. read() delegates to readMessage, which calls readDocument to cut one top-level element
 * out of the raw bytes, logs it, parses it with DbgpUtil and then picks a notification or response
 * class by root tag name (and, for some tags, by attributes) to deserialize the document. Bytes
 * before the first '<' are discarded, and hitting end of stream at any point raises IOException.
 * Each call blocks and consumes bytes from the stream up to the end of one element.
 */
package com.jetbrains.php.debug.phpdbg.connection;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.connection.InputReader;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;
import com.jetbrains.php.debug.phpdbg.messages.notifications.PhpdbgContextSetNotification;
import com.jetbrains.php.debug.phpdbg.messages.notifications.PhpdbgExecutionBreakNotification;
import com.jetbrains.php.debug.phpdbg.messages.notifications.PhpdbgIncommingConnectionNotification;
import com.jetbrains.php.debug.phpdbg.messages.notifications.PhpdbgInfoNotification;
import com.jetbrains.php.debug.phpdbg.messages.notifications.PhpdbgScriptEndNotification;
import com.jetbrains.php.debug.phpdbg.messages.notifications.PhpdbgScriptErrorNotification;
import com.jetbrains.php.debug.phpdbg.messages.notifications.PhpdbgScriptOutputNotification;
import com.jetbrains.php.debug.phpdbg.messages.notifications.PhpdbgUnknownMessage;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgBreakpointRemoveResponse;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgBreakpointSetResponse;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgChangeFrameResponse;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgCurrentPositionResponse;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgEvaluateResponse;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgGetStackFramesResponse;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgGetVariablesResponse;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgResponse;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class PhpdbgInputReader implements InputReader<PhpdbgInputMessage> {
    private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.phpdbg.connection.PhpdbgInputReader");

    /**
     * Stream consumed by every read(); this class never closes it.
     */
    private final InputStream myInputStream;

    public PhpdbgInputReader(@NotNull InputStream inputStream) {
        myInputStream = inputStream;
    }

    @Override
    @NotNull
    public PhpdbgInputMessage read() throws IOException {
        return readMessage(myInputStream);
    }

    @NotNull
    public static PhpdbgInputMessage readMessage(@NotNull final InputStream is) throws IOException {
        Document packet = readDocument(is);
        final Element rootTag = packet.getRootElement();
        String rootTagName = rootTag.getName();

        // Both the plural and singular intro tags map to the same info notification.
        if (StringUtil.equals(rootTagName, "intros") || StringUtil.equals(rootTagName, "intro")) {
            return new PhpdbgInfoNotification().deserialize(packet);
        }

        if (StringUtil.equals(rootTagName, "compile")) {
            return new PhpdbgContextSetNotification().deserialize(packet);
        }

        if (StringUtil.equals(rootTagName, "wait")) {
            return new PhpdbgIncommingConnectionNotification().deserialize(packet);
        }

        if (StringUtil.equals(rootTagName, "stop")) {
            return new PhpdbgScriptEndNotification().deserialize(packet);
        }

        if (StringUtil.equals(rootTagName, "list")) {
            // A list packet with a non-empty req attribute answers a position request; without it,
            // the same tag reports that execution has stopped.
            if (StringUtil.isNotEmpty(rootTag.getAttributeValue("req"))) {
                return new PhpdbgCurrentPositionResponse().deserialize(packet);
            }
            return new PhpdbgExecutionBreakNotification().deserialize(packet);
        }

        // Only breakpoint packets without a hits value are treated as set or remove responses; one
        // carrying hits matches no later branch and ends up as PhpdbgUnknownMessage.
        if (StringUtil.equals(rootTagName, "breakpoint") && StringUtil.isEmpty(rootTag.getAttributeValue("hits"))) {
            Attribute delete = rootTag.getAttribute("deleted");
            // A non-empty deleted attribute marks a removal; an absent or empty one means the
            // breakpoint was set.
            if (delete != null && StringUtil.isNotEmpty(delete.getValue())) {
                return new PhpdbgBreakpointRemoveResponse().deserialize(packet);
            }
            return new PhpdbgBreakpointSetResponse().deserialize(packet);
        }

        if (StringUtil.equals(rootTagName, "backtrace")) {
            return new PhpdbgGetStackFramesResponse().deserialize(packet);
        }

        if (StringUtil.equals(rootTagName, "frame")) {
            return new PhpdbgChangeFrameResponse().deserialize(packet);
        }

        if (StringUtil.equals(rootTagName, "variable") || StringUtil.equals(rootTagName, "constant")) {
            return new PhpdbgGetVariablesResponse().deserialize(packet);
        }

        if (StringUtil.equals(rootTagName, "eval")) {
            return new PhpdbgEvaluateResponse().deserialize(packet);
        }

        if (StringUtil.equals(rootTagName, "stream")) {
            return new PhpdbgScriptOutputNotification().deserialize(packet);
        }

        if (StringUtil.equals(rootTagName, "php")) {
            return new PhpdbgScriptErrorNotification().deserialize(packet);
        }

        // Unrecognized root tags give an unknown message that is never handed the parsed document.
        return new PhpdbgUnknownMessage();
    }

    @NotNull
    private static Document readDocument(@NotNull final InputStream is) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Bytes before the opening '<' are dropped, while quote state is still tracked so a '<'
        // inside a quoted run is not taken as the packet start.
        int i = is.read();
        boolean isInDBraces = false;
        boolean isInBraces = false;
        while (i != '<' || isInBraces || isInDBraces) {
            if (i == -1) {
                throw new IOException("input stream is finished");
            } else if ((char) i == '"') {
                isInDBraces = !isInDBraces;
            } else if ((char) i == '\'') {
                isInBraces = !isInBraces;
            }

            i = is.read();
        }

        // prev keeps the last byte before '>', so a value of '/' later identifies a self-closing
        // root tag such as <stop/>.
        int prev = i;

        buffer.write(prev);

        i = is.read();
        // Copies the start tag up to the first '>' outside quotes, so a '>' inside an attribute
        // value like msg="a>b" does not end the tag early.
        while (i != '>' || isInBraces || isInDBraces) {
            if (i == -1) {
                throw new IOException("input stream is finished");
            } else if ((char) i == '"') {
                isInDBraces = !isInDBraces;
            } else if ((char) i == '\'') {
                isInBraces = !isInBraces;
            }
            buffer.write(i);
            prev = i;

            i = is.read();
        }

        buffer.write(i);

        if (prev != '/') {
            // root tag is not self-closing, read until its closing tag
            String str = buffer.toString();
            // The tag name is the text between '<' and the first space, e.g. "<list req=\"1\">"
            // gives "list"; with no space, "<stop>" loses its '>' and gives "stop".
            int space = str.indexOf(" ");
            String tag = space < 0 ? StringUtil.trimEnd(str.substring(1), ">") : str.substring(1, space);

            processTillCloseTag(tag, buffer, is);
        }

        // The whole packet is decoded as UTF-8 only after all bytes are collected, so multibyte
        // characters split across reads stay intact.
        String message = buffer.toString("UTF-8");
        logMessage(message);

        Document document = DbgpUtil.parseDocument(message);

        return document;
    }

    private static void logMessage(@NotNull String message) {
        LOG.debug(message);
    }

    /**
     * Appends bytes to buffer until the closing tag for tag has been read, including that tag's
     * '>', so buffer ends holding one complete element.
     */
    private static void processTillCloseTag(@NotNull String tag, ByteArrayOutputStream buffer, @NotNull final InputStream is)
            throws IOException {
        int i = is.read();
        while (true) {
            while (i != '<') {
                if (i == -1) {
                    throw new IOException("input stream is finished");
                }
                buffer.write(i);
                i = is.read();
            }
            buffer.write(i);

            i = is.read();
            ByteArrayOutputStream currentTagName = new ByteArrayOutputStream();
            // Everything between '<' and '>' is collected separately so the tag name can be
            // compared, and also copied into buffer.
            while (i != '>') {
                if (i == -1) {
                    throw new IOException("input stream is finished");
                }
                currentTagName.write(i);
                buffer.write(i);
                i = is.read();
            }

            String str = currentTagName.toString();
            int space = str.indexOf(" ");
            // Attributes after a space are ignored, so only the name with its leading '/' is
            // compared.
            String closeTag = space < 0 ? str : str.substring(0, space);
            // For tag "stream", the loop ends at the first "</stream>"; any other tag, opening or
            // closing, is copied and scanning continues.
            if (StringUtil.equals(closeTag, "/" + tag)) {
                // Only the matching close tag gets its '>' written here; for other tags the '>' is
                // written by the next pass of the copy loop above.
                buffer.write(i);
                break;
            }

        }
    }
}
