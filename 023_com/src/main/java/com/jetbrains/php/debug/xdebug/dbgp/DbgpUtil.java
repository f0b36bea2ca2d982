/*
 * Reads DBGP packets from a debugger connection or a debugging proxy, parses each one into a JDOM
 * element, and maps that element to a typed input message; it also holds the protocol's names and
 * small encoding helpers. On the direct path, readMessage calls readDocument, which reads an ASCII
 * decimal length ended by a NUL byte. getDocument then reads that many body bytes plus the closing
 * NUL, parseDocument removes characters XML forbids and parses the text, and parsePacket picks the
 * message class from the root tag and its command attribute. The proxy path differs only in how it
 * reads the length.
 */
package com.jetbrains.php.debug.xdebug.dbgp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.JdomKt;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointSetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.InitNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpErrorNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyValueResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyInitResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyStopResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.SetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StdoutNotification;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Base64;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Verifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DbgpUtil {
  public static final String DBGP_PREFIX = "dbgp://";
  /**
   * DBGP sends booleans as "1" and "0"; toBoolean treats every value other than TRUE, null
   * included, as false.
   */
  public static final String TRUE = "1";
  public static final String FALSE = "0";
  public static final String BASE64 = "base64";

  public static final int DEFAULT_MAX_DEPTH = 3;
  public static final int DEFAULT_MAX_CHILDREN = 100;

  /**
   * Namespace that parsePacket uses to find the error child of a response.
   */
  public static final Namespace DBGP_NAMESPACE = Namespace.getNamespace("urn:debugger_protocol_v1");
  public static final Namespace XDEBUG_NAMESPACE = Namespace.getNamespace("xdebug", "http://xdebug.org/dbgp/xdebug");

  public static final String ELEMENT_INIT = "init";
  public static final String ELEMENT_NOTIFY = "notify";
  public static final String ELEMENT_PROPERTY = "property";
  public static final String ELEMENT_CONTEXT = "context";
  public static final String ELEMENT_ERROR = "error";
  public static final String ELEMENT_MESSAGE = "message";
  public static final String ELEMENT_RESPONSE = "response";
  public static final String ELEMENT_STREAM = "stream";

  public static final String ATTR_RESPONSE_ID = "transaction_id";
  public static final String ATTR_RESPONSE_COMMAND = "command";
  public static final String ATTR_FILENAME = "filename";
  public static final String ATTR_EXCEPTION = "exception";
  public static final String ATTR_EXCEPTION_CODE = "code";
  public static final String ATTR_STACK = "stack";
  public static final String ATTR_LEVEL = "level";
  public static final String ATTR_LINENO = "lineno";
  public static final String ATTR_WHERE = "where";
  public static final String ATTR_STATUS = "status";
  public static final String ATTR_REASON = "reason";
  public static final String ATTR_SUCCESS = "success";
  public static final String ATTR_SUPPORTED = "supported";
  public static final String ATTR_STATE = "state";
  public static final String ATTR_ID = "id";
  public static final String ATTR_TYPE = "type";
  public static final String ATTR_NAME = "name";
  public static final String ATTR_ENCODING = "encoding";
  public static final String ATTR_IDEKEY = "idekey";
  public static final String ATTR_MESSAGE = "message";

  public static final String STREAM_TYPE_STDOUT = "stdout";
  public static final String STREAM_TYPE_STDERR = "stderr";

  // no instances
  private DbgpUtil() {
  }

  /**
   * Gets the expression's bytes in the named charset and Base64-encodes them, e.g. "ab" in UTF-8
   * becomes "YWI=". An unknown charset name throws UnsupportedEncodingException.
   */
  public static String encode(String expression, String encoding) throws UnsupportedEncodingException {
    return Base64.getEncoder().encodeToString(expression.getBytes(encoding));
  }

  @NotNull
  private static Element readDocumentFromProxyServer(@NotNull InputStream is) throws IOException {
    final ByteArrayOutputStream packetSizeBuffer = new ByteArrayOutputStream();
    // Either a NUL byte or end of stream ends the prefix. If the collected text is not an integer,
    // that text is parsed as a whole XML document, so unprefixed replies are accepted too.
    // Immediate end of stream sends an empty string to parseDocument.
    for (;;) {
      int i = is.read();
      if (i == 0 || i == -1) {
        final String text = packetSizeBuffer.toString("UTF-8");
        final int size;
        try {
          size = Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
          return parseDocument(text);
        }
        return getDocument(is, size);
      }
      packetSizeBuffer.write(i);
    }
  }

  @NotNull
  private static Element readDocument(@NotNull InputStream is) throws IOException {
    final ByteArrayOutputStream packetSizeBuffer = new ByteArrayOutputStream();
    for (;;) {
      int i = is.read();
      // Unlike the proxy path, end of stream before the NUL is always an error, even between
      // messages.
      if (i == -1) throw new IOException("input stream is finished");

      if (i == 0) {
        final int size;
        try {
          size = Integer.parseInt(packetSizeBuffer.toString("UTF-8"));
        }
        catch (NumberFormatException e) {
          // The raw prefix bytes are logged as Base64 so that binary junk stays readable in the
          // log.
          LOG.warn("Invalid packet: cannot parse size, got " + dump(packetSizeBuffer));
          throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
        }
        return getDocument(is, size);
      }
      packetSizeBuffer.write(i);
    }
  }

  @NotNull
  private static Element getDocument(@NotNull InputStream is, int size) throws IOException {
    // Integer.parseInt accepts a leading minus sign, so a prefix such as "-5" has to be rejected
    // here.
    if (size < 0) {
      LOG.warn("Invalid packet size: " + size);
      throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
    }
    final ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
    // The post-increment makes the loop read size + 1 bytes: the body and then the closing NUL.
    // For size 3, count becomes 1 to 4 across the four reads. A NUL seen while count is still at
    // most 3 means the body is shorter than announced. A NUL at count 4 is expected and is
    // skipped.
    for (int count = 0; count++ <= size;) {
      final int i = is.read();
      if (i == -1) {
        throw new EOFException();
      }
      if (i == 0) {
        if (count <= size) {
          LOG.warn("Invalid packet size: " + count + " while expected " + size);
          LOG.warn("Last packet: " + dump(packetBuffer));
          throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
        }
        continue;
      }
      packetBuffer.write(i);
    }
    // The length counts bytes, so the text is decoded only after all of them are read; this keeps
    // multi-byte UTF-8 characters whole.
    return parseDocument(packetBuffer.toString("UTF-8"));
  }

  @NotNull
  public static Element parseDocument(@NotNull String is) throws IOException {
    boolean dump = false;
    final StringBuilder packet = new StringBuilder(is);
    for (int i = 0; i < packet.length();) {
      final char c = packet.charAt(i);
      if (Verifier.isXMLCharacter(c)) {
        i++;
      }
      else {
        LOG.warn("Illegal symbol in packet: 0x" + Integer.toHexString(c));
        dump = true;
        packet.deleteCharAt(i);
      }
    }
    if (dump) {
      LOG.warn(is);
    }
    try {
      return JdomKt.loadElement(packet);
    }
    catch (JDOMException e) {
      if (!dump) {
        LOG.warn("Could not parse packet", e);
        LOG.warn(is);
      }
      else {
        LOG.warn("Could not parse the last packet", e);
      }
      throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
    }
  }

  @NotNull
  private static DbgpInputMessage parsePacket(@NotNull Element packet) throws IOException {
    final String rootTagName = packet.getName();
    if (ELEMENT_RESPONSE.equals(rootTagName)) {
      final String commandName = packet.getAttributeValue(ATTR_RESPONSE_COMMAND);
      if (commandName == null) {
        throw new IOException("Deserialization exception: Cannot find attribute command name in response");
      }
      // This is checked before the command name, so a failed breakpoint_set, for example, yields
      // ErrorResponse rather than BreakpointSetResponse.
      final Element errorTag = packet.getChild(ELEMENT_ERROR, DBGP_NAMESPACE);
      if (errorTag != null) {
        return new ErrorResponse().deserialize(packet);
      }
      else if (DbgpRequest.STATUS_RESPONSE_SET.contains(commandName.toLowerCase())) {
        return new StatusResponse().deserialize(packet);
      }
      else if ("breakpoint_set".equalsIgnoreCase(commandName.toLowerCase())) {
        return new BreakpointSetResponse().deserialize(packet);
      }
      else if ("breakpoint_remove".equalsIgnoreCase(commandName.toLowerCase())) {
        return new BreakpointRemoveResponse().deserialize(packet);
      }
      else if ("eval".equalsIgnoreCase(commandName.toLowerCase())) {
        return new EvalResponse().deserialize(packet);
      }
      else if ("property_get".equalsIgnoreCase(commandName.toLowerCase())) {
        return new PropertyGetResponse().deserialize(packet);
      }
      else if ("property_value".equalsIgnoreCase(commandName)) {
        return new PropertyValueResponse().deserialize(packet);
      }
      else if ("stack_get".equalsIgnoreCase(commandName)) {
        return new StackGetResponse().deserialize(packet);
      }
      else if ("context_names".equalsIgnoreCase(commandName)) {
        return new ContextNamesResponse().deserialize(packet);
      }
      else if ("context_get".equalsIgnoreCase(commandName)) {
        return new ContextGetResponse().deserialize(packet);
      }
      else if (DbgpRequest.SET_RESPONSE_SET.contains(commandName.toLowerCase())) {
        return new SetResponse().deserialize(packet);
      }
    }
    else if (ELEMENT_STREAM.equals(rootTagName)) {
      final String streamType = packet.getAttributeValue(ATTR_TYPE);
      // A stderr stream, or any other type, falls through to the unknown-root exception even
      // though the root tag itself is known.
      if (STREAM_TYPE_STDOUT.equals(streamType)) {
        return new StdoutNotification().deserialize(packet);
      }
    }
    else if (ELEMENT_INIT.equals(rootTagName)) {
      return new InitNotification().deserialize(packet);
    }
    else if (ELEMENT_NOTIFY.equals(rootTagName)) {
      final String name = packet.getAttributeValue(ATTR_NAME);
      if (StringUtil.equals(name, "error")) {
        return new PhpErrorNotification().deserialize(packet);
      }
    }
    else if ("proxyinit".equalsIgnoreCase(rootTagName)) {
      return new ProxyInitResponse().deserialize(packet);
    }
    else if ("proxystop".equalsIgnoreCase(rootTagName)) {
      return new ProxyStopResponse().deserialize(packet);
    }
    // This is also reached for known roots whose subtype or command matched nothing, so the
    // message names the root tag in those cases as well.
    throw new IOException("Unknown dbgp root tag:" + rootTagName);
  }

  @NotNull
  public static DbgpInputMessage readMessage(@NotNull InputStream is) throws IOException {
    // Blocks until a full length-prefixed packet is read; parse or framing problems surface as
    // IOException.
    return parsePacket(readDocument(is));
  }

  @NotNull
  public static DbgpInputMessage readMessageFromProxyServer(@NotNull final InputStream is) throws IOException {
    // Same as readMessage, but the length prefix is optional and may be ended by end of stream.
    return parsePacket(readDocumentFromProxyServer(is));
  }

  @NotNull
  private static String dump(@NotNull ByteArrayOutputStream buffer) {
    // Wraps the bytes in a Base64 marker so that log lines never carry control characters from the
    // stream.
    return "BASE64[" + Base64.getEncoder().encodeToString(buffer.toByteArray()) + "]";
  }

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil");

  // XDebug boolean
  public static boolean toBoolean(@Nullable String value) {
    return TRUE.equals(value);
  }

  @NotNull
  public static String decodeUrl(@NotNull String url) {
    try {
      return URLDecoder.decode(url, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }
}
