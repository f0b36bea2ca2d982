/*
 * Reads phpdbg XML packets from a byte stream and turns each one into a typed message.
 * readDocument cuts exactly one top-level element out of the stream byte by byte. While it scans a
 * tag, it tracks single and double quotes so that a '<' or '>' inside an attribute value does not
 * end the tag, and it then parses the bytes as UTF-8 through DbgpUtil. readMessage chooses the
 * message class from the root element's name, and for some names from its attributes, and has that
 * class deserialize the parsed document. Each call reads only up to the end of the element it
 * returns, so successive calls yield successive packets.
 */
package com.jetbrains.php.debug.phpdbg.connection;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.connection.InputMessage;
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
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class PhpdbgInputReader implements InputReader {

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.phpdbg.connection.PhpdbgInputReader");

  private final InputStream myInputStream;

  public PhpdbgInputReader(@NotNull final InputStream inputStream) {
    myInputStream = inputStream;
  }

  @NotNull
  public PhpdbgInputMessage readPhpdbgMessage() throws IOException {
    return readMessage(myInputStream);
  }

  @NotNull
  public static PhpdbgInputMessage readMessage(@NotNull InputStream is) throws IOException {
    Document packet = readDocument(is);
    Element rootTag = packet.getRootElement();
    String rootTagName = rootTag.getName();

    if (StringUtil.equals(rootTagName, "intros")
        || StringUtil.equals(rootTagName, "intro")) {
      return new PhpdbgInfoNotification().deserialize(packet);
    }
    else if (StringUtil.equals(rootTagName, "compile")) {
      return new PhpdbgContextSetNotification().deserialize(packet);
    }
    else if (StringUtil.equals(rootTagName, "wait")) {
      return new PhpdbgIncommingConnectionNotification().deserialize(packet);
    }
    else if (StringUtil.equals(rootTagName, "stop")) {
      return new PhpdbgScriptEndNotification().deserialize(packet);
    }
    else if (StringUtil.equals(rootTagName, "list")) {
      // A list element with a non-empty req attribute answers a request for the current position.
      // Without that attribute, the same element is an unsolicited break notification.
      if (StringUtil.isNotEmpty(rootTag.getAttributeValue("req"))) {
        return new PhpdbgCurrentPositionResponse().deserialize(packet);
      }
      else {
        return new PhpdbgExecutionBreakNotification().deserialize(packet);
      }
    }
    else if (StringUtil.equals(rootTagName, "breakpoint")
             && StringUtil.isEmpty(rootTag.getAttributeValue("hits"))) {
      // A non-empty deleted attribute marks the reply to a removal; any other breakpoint element
      // is read as the reply to a set.
      Attribute delete = rootTag.getAttribute("deleted");
      if (delete != null && StringUtil.isNotEmpty(delete.getValue())) {
        return new PhpdbgBreakpointRemoveResponse().deserialize(packet);
      }
      else {
        return new PhpdbgBreakpointSetResponse().deserialize(packet);
      }
    }
    else if (StringUtil.equals(rootTagName, "backtrace")) {
      return new PhpdbgGetStackFramesResponse().deserialize(packet);
    }
    else if (StringUtil.equals(rootTagName, "frame")) {
      return new PhpdbgChangeFrameResponse().deserialize(packet);
    }
    else if (StringUtil.equals(rootTagName, "variable")
             || StringUtil.equals(rootTagName, "constant")) {
      return new PhpdbgGetVariablesResponse().deserialize(packet);
    }
    else if (StringUtil.equals(rootTagName, "eval")) {
      return new PhpdbgEvaluateResponse().deserialize(packet);
    }
    else if (StringUtil.equals(rootTagName, "stream")) {
      return new PhpdbgScriptOutputNotification().deserialize(packet);
    }
    else if (StringUtil.equals(rootTagName, "php")) {
      return new PhpdbgScriptErrorNotification().deserialize(packet);
    }
    else {
      return new PhpdbgUnknownMessage();
    }
  }

  @NotNull
  private static Document readDocument(@NotNull InputStream is) throws IOException {
    // The whole element is buffered as raw bytes and decoded only at the end.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int current = is.read();
    // isInDBraces follows double quotes and isInBraces follows single quotes. Each flag toggles on
    // its own quote character, and the state carries over from the prefix scan into the tag scan.
    boolean isInDBraces = false;
    boolean isInBraces = false;
    // skip everything up to the first '<' outside of quotes
    while (current != '<' || isInBraces || isInDBraces) {
      if (current == -1) {
        throw new IOException("input stream is finished");
      }
      if (current == '\"') {
        isInDBraces = !isInDBraces;
      } else if (current == '\'') {
        isInBraces = !isInBraces;
      }
      current = is.read();
    }
    // prev holds the byte just before the closing '>', so after the loop it shows whether the tag
    // was self-closing, for example '/' for <stop/>.
    int prev = current;
    buffer.write(current);
    current = is.read();
    while (current != '>' || isInBraces || isInDBraces) {
      if (current == -1) {
        throw new IOException("input stream is finished");
      }
      if (current == '\"') {
        isInDBraces = !isInDBraces;
      } else if (current == '\'') {
        isInBraces = !isInBraces;
      }
      buffer.write(current);
      prev = current;
      current = is.read();
    }
    buffer.write(current);
    // a start tag not ending with "/>" has content up to its closing tag
    if (prev != '/') {
      String str = buffer.toString();
      // For <eval req="1"> the space is at index 5, so the tag is "eval". For <stop> there is no
      // space, so "stop>" is trimmed to "stop".
      int space = str.indexOf(" ");
      String tag;
      // start tag without attributes
      if (space < 0) {
        tag = StringUtil.trimEnd(str.substring(1), ">");
      }
      else {
        tag = str.substring(1, space);
      }
      processTillCloseTag(tag, buffer, is);
    }
    // Decoding the complete buffer at once keeps multi-byte UTF-8 characters intact, since none
    // can be split between separate reads.
    String message = buffer.toString("UTF-8");
    logMessage(message);
    Document document = DbgpUtil.parseDocument(message);
    return document;
  }

  private static void logMessage(@NotNull String message) {
    LOG.debug(message);
  }

  /**
   * Appends to buffer everything up to and including the first tag whose name equals "/" + tag,
   * for example </eval> for tag "eval". Text and every other tag in between are copied unchanged.
   * If the stream ends before that tag, an IOException is thrown.
   */
  private static void processTillCloseTag(@NotNull String tag, ByteArrayOutputStream buffer, @NotNull InputStream is) throws IOException {
    int current = is.read();
    while (true) {
      while (current != '<') {
        if (current == -1) {
          throw new IOException("input stream is finished");
        }
        buffer.write(current);
        current = is.read();
      }
      buffer.write(current);
      current = is.read();
      // Holds only the bytes of this tag after '<' so its name can be compared; the same bytes
      // also go into buffer.
      ByteArrayOutputStream currentTagName = new ByteArrayOutputStream();
      while (current != '>') {
        if (current == -1) {
          throw new IOException("input stream is finished");
        }
        currentTagName.write(current);
        buffer.write(current);
        current = is.read();
      }
      String str = currentTagName.toString();
      // Attributes are cut off at the first space so that only the tag name is compared.
      int space = str.indexOf(" ");
      if (space >= 0) {
        str = str.substring(0, space);
      }
      if (StringUtil.equals(str, "/" + tag)) {
        // The '>' is written here only for the matching close tag, and nothing further is read.
        // For any other tag, the next pass of the text loop writes that '>' because it is not '<'.
        buffer.write(current);
        return;
      }
    }
  }

  @Override
  @NotNull
  public InputMessage read() throws IOException {
    return readPhpdbgMessage();
  }
}
