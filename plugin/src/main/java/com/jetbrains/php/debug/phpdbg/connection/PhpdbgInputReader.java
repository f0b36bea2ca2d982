/*
 * Reads one XML message at a time from the debugger stream and turns it into a typed message
 * object. readDocument scans raw bytes for one complete top-level element. It tracks quotes while
 * finding the start tag, then searches the body for a matching close tag. parseDocument strips
 * characters XML does not allow and parses the text with JDOM. readMessage then picks a message
 * class from the root tag name and its attributes and lets it deserialize the document. End of
 * stream in mid-message and unparsable text both surface as IOException.
 */
package com.jetbrains.php.debug.phpdbg.connection;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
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
import com.jetbrains.php.debug.util.XMLChar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Verifier;
import org.jetbrains.annotations.NotNull;

public class PhpdbgInputReader implements InputReader<PhpdbgInputMessage> {
    private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.phpdbg.connection.PhpdbgInputReader");
    private final InputStream myInputStream;

    public PhpdbgInputReader(@NotNull InputStream inputStream) {
        myInputStream = inputStream;
    }

    @Override
    @NotNull
    public PhpdbgInputMessage read() throws IOException {
        // Blocks until a whole element has arrived; each call consumes one top-level element plus
        // any bytes before it.
        return readMessage(myInputStream);
    }

    @NotNull
    public static PhpdbgInputMessage readMessage(@NotNull InputStream is) throws IOException{
        final Document packet = readDocument(is);
        Element rootTag = packet.getRootElement();
        final String rootTagName = rootTag.getName();
        // A root name matched by no branch, or a breakpoint element carrying a non-empty hits
        // attribute, falls through to a PhpdbgUnknownMessage that is not deserialized.
        if (StringUtil.equals(rootTagName, "intros") || StringUtil.equals(rootTagName, "intro")) {
            return new PhpdbgInfoNotification().deserialize(packet);

        } else if (StringUtil.equals(rootTagName, "compile")) {
            return new PhpdbgContextSetNotification().deserialize(packet);

        } else if (StringUtil.equals(rootTagName, "wait")) {
            return new PhpdbgIncommingConnectionNotification().deserialize(packet);

        } else if (StringUtil.equals(rootTagName, "stop")) {
            return new PhpdbgScriptEndNotification().deserialize(packet);

        } else if (StringUtil.equals(rootTagName, "list")) {
            // A non-empty req attribute selects the request response; a list without it is read as
            // a break notification.
            if (StringUtil.isNotEmpty(rootTag.getAttributeValue("req"))) {
                return new PhpdbgCurrentPositionResponse().deserialize(packet);
            } else {
                // break instead of 'list'
                return new PhpdbgExecutionBreakNotification().deserialize(packet);
            }

        } else if (StringUtil.equals(rootTagName, "breakpoint") && StringUtil.isEmpty(rootTag.getAttributeValue("hits"))) {
            // A non-empty deleted attribute selects the remove response; an absent or empty one
            // selects the set response.
            Attribute deleted = rootTag.getAttribute("deleted");
            if (deleted != null && StringUtil.isNotEmpty(deleted.getValue())) {
                return new PhpdbgBreakpointRemoveResponse().deserialize(packet);
            }

            return new PhpdbgBreakpointSetResponse().deserialize(packet);

        } else if (StringUtil.equals(rootTagName, "backtrace")) {
            return new PhpdbgGetStackFramesResponse().deserialize(packet);

        } else if (StringUtil.equals(rootTagName, "frame")) {
            return new PhpdbgChangeFrameResponse().deserialize(packet);

        } else if (StringUtil.equals(rootTagName, "variable") || StringUtil.equals(rootTagName, "constant")) {
            return new PhpdbgGetVariablesResponse().deserialize(packet);

        } else if (StringUtil.equals(rootTagName, "eval")) {
            return new PhpdbgEvaluateResponse().deserialize(packet);

        } else if (StringUtil.equals(rootTagName, "stream")) {
            return new PhpdbgScriptOutputNotification().deserialize(packet);

        } else if (StringUtil.equals(rootTagName, "php")) {
            return new PhpdbgScriptErrorNotification().deserialize(packet);
        }

        return new PhpdbgUnknownMessage();
    }

    @NotNull
    private static Document readDocument(@NotNull InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int prev;
        // The two flags track open double and single quotes; while either is open, '<' and '>' are
        // not taken as tag delimiters.
        boolean isInDBraces = false, isInBraces = false;
        // Bytes before the first unquoted '<' are read and discarded, but quotes among them still
        // toggle the flags.
        int ch = is.read();
        while (ch != '<' || isInBraces || isInDBraces) {
            if (ch == -1) {
                throw new IOException("input stream is finished");
            }
            if (ch == '"') {
                isInDBraces = !isInDBraces;
            } else if (ch == '\'') {
                isInBraces = !isInBraces;
            }
            ch = is.read();
        }
        // prev ends as the byte just before the header's closing '>', so a '/' there marks a
        // self-closing element such as <stop/> that has no body to read.
        prev = ch;
        buffer.write(prev);
        ch = is.read();
        while (ch != '>' || isInBraces || isInDBraces) {
            if (ch == -1) {
                throw new IOException("input stream is finished");
            }
            if (ch == '"') {
                isInDBraces = !isInDBraces;
            } else if (ch == '\'') {
                isInBraces = !isInBraces;
            }
            buffer.write(ch);
            prev = ch;
            ch = is.read();
        }
        buffer.write(ch);
        if (prev != '/') {
            String header = buffer.toString();
            int space = header.indexOf(" ");
            // Example: header <list req="1"> gives list, the text after '<' up to the first space;
            // header <stop> has no space, so it drops '<' and trims the trailing '>' to give stop.
            String tag = space < 0 ? StringUtil.trimEnd(header.substring(1), ">") : header.substring(1, space);
            processTillCloseTag(tag, buffer, is);
        }
        // The buffer now holds the full element, start tag through close tag, and is decoded as
        // UTF-8.
        final String message = buffer.toString("UTF-8");
        logMessage(message);
        return parseDocument(message);
    }

    private static void logMessage(@NotNull String message) {
        LOG.debug(message);
    }

    // copies the stream into the buffer up to and including the closing tag
    private static void processTillCloseTag(@NotNull String tag, ByteArrayOutputStream buffer, @NotNull InputStream is) throws IOException{
        // No nesting is counted and no quotes are tracked here: the first tag whose name equals
        // '/' + tag ends the copy, even if an inner element has the same name.
        int ch = is.read();
        while (true) {
            while (ch != '<') {
                if (ch == -1) {
                    throw new IOException("input stream is finished");
                }
                buffer.write(ch);
                ch = is.read();
            }
            // ch is '<'; the bytes up to the next '>' go both into the buffer and into
            // currentTagName, which therefore holds the tag without its angle brackets.
            buffer.write(ch);
            ch = is.read();
            ByteArrayOutputStream currentTagName = new ByteArrayOutputStream();
            while(ch != '>') {
                if (ch == -1) {
                    throw new IOException("input stream is finished");
                }
                currentTagName.write(ch);
                buffer.write(ch);
                ch = is.read();
            }
            // Example: for tag list, tagText '/list' or '/list x' is cut at the first space to
            // '/list' and matches.
            String tagText = currentTagName.toString();
            int space = tagText.indexOf(" ");
            final boolean isCloseTag = StringUtil.equals(space < 0 ? tagText : tagText.substring(0, space), "/" + tag);
            // For any other tag the outer loop repeats with ch still '>', which the inner loop's
            // first pass writes to the buffer.
            if (isCloseTag) {
                buffer.write(ch);
                return;
            }
        }
    }

    @NotNull
    private static Document parseDocument(@NotNull String is) throws IOException {
        // Invalid characters are deleted without advancing i, so the character that shifts into
        // index i is checked next; e.g. 'a', U+0001, 'b' becomes 'ab'.
        StringBuilder packet = new StringBuilder(is);
        Document result;
        int i = 0;
        boolean hasIncorrectSymbols = false;
        while (i < packet.length()) {
            int c = packet.codePointAt(i);
            // A code point is kept only when both XMLChar and JDOM's Verifier accept it; i then
            // advances by its char count, which is two for a supplementary code point.
            if (XMLChar.isValid(c)) {
                if (Verifier.isXMLCharacter(c)) {
                    i += Character.charCount(c);
                    continue;
                }
            }
            LOG.warn("Illegal symbol in packet: 0x" + Integer.toHexString(c));
            hasIncorrectSymbols = true;
            packet.deleteCharAt(i);
        }
        // After removals, the original text is logged here, so the failure branch below does not
        // log it a second time.
        if (hasIncorrectSymbols) {
            LOG.warn(is);
        }
        try{
            result = JDOMUtil.loadDocument(packet);
        } catch (JDOMException e){
            if (!hasIncorrectSymbols) {
                LOG.warn("Could not parse packet", e);
                LOG.warn(is);
            } else {
                LOG.warn("Could not parse the last packet", e);
            }
            // The parse failure becomes an IOException, so callers see bad packets the same way as
            // stream errors.
            throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
        }
        return result;
    }
}
