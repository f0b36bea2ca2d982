/*
 * Reads Xdebug DBGP messages from a socket stream, turns them into JDOM elements and maps each one
 * to a typed message object. The two framing modes are used by readMessage and
 * readMessageFromProxyServer. readMessage expects a decimal byte count, a NUL, then the XML body
 * and a closing NUL. The proxy variant also accepts a bare XML text ended by NUL or end of stream.
 * Every body passes through parseDocument, which drops repeated attributes and non-XML characters
 * before loading, and then through parsePacket, which picks the message class from the root tag
 * and its attributes.
 */
package com.jetbrains.php.debug.xdebug.dbgp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointGetResponse;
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
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpResolvedBreakpointNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpUnknownNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyValueResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyInitResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyStopResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.SetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StdoutNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ValidationResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.XdebugVariableNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.cloud.CloudConnectionResponse;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Verifier;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public final class DbgpUtil {
  public static final String DBGP_PREFIX = "dbgp://";
  public static final String TRUE = "1";
  public static final String BASE64 = "base64";
  public static final int DEFAULT_MAX_DEPTH = 3;
  public static final int DEFAULT_MAX_CHILDREN = 100;

  /**
   * Has no prefix; parsePacket uses it to find an error child inside a response, which decides an
   * ErrorResponse before the command name is looked at.
   */
  public static final Namespace DBGP_NAMESPACE = Namespace.getNamespace("urn:debugger_protocol_v1");

  @NonNls public static final String XDEBUG_NAMESPACE_PREFIX = "xdebug";
  public static final Namespace XDEBUG_NAMESPACE = Namespace.getNamespace(XDEBUG_NAMESPACE_PREFIX, "http://xdebug.org/dbgp/xdebug");

  @NonNls public static final String ELEMENT_INIT = "init";
  @NonNls public static final String ELEMENT_CLOUD_INIT = "cloudinit";
  @NonNls public static final String ELEMENT_CLOUD_STOP = "cloudstop";
  @NonNls public static final String ELEMENT_NOTIFY = "notify";
  @NonNls public static final String ELEMENT_PROPERTY = "property";
  @NonNls public static final String ELEMENT_CONTEXT = "context";
  @NonNls public static final String ELEMENT_ERROR = "error";
  @NonNls public static final String ELEMENT_MESSAGE = "message";
  @NonNls public static final String ELEMENT_BREAKPOINT = "breakpoint";
  @NonNls public static final String ELEMENT_RESPONSE = "response";
  @NonNls public static final String ELEMENT_STREAM = "stream";
  @NonNls public static final String ELEMENT_LOCATION = "location";

  @NonNls public static final String ATTR_RESPONSE_ID = "transaction_id";
  @NonNls public static final String ATTR_RESPONSE_COMMAND = "command";
  @NonNls public static final String ATTR_FILENAME = "filename";
  @NonNls public static final String ATTR_FUNCTION = "function";
  @NonNls public static final String ATTR_EXCEPTION = "exception";
  @NonNls public static final String ATTR_EXCEPTION_CODE = "code";
  @NonNls public static final String ATTR_STACK = "stack";
  @NonNls public static final String ATTR_LEVEL = "level";
  @NonNls public static final String ATTR_LINENO = "lineno";
  @NonNls public static final String ATTR_WHERE = "where";
  @NonNls public static final String ATTR_STATUS = "status";
  @NonNls public static final String ATTR_REASON = "reason";
  @NonNls public static final String ATTR_SUCCESS = "success";
  @NonNls public static final String ATTR_SUPPORTED = "supported";
  @NonNls public static final String ATTR_STATE = "state";
  @NonNls public static final String ATTR_ID = "id";
  @NonNls public static final String ATTR_RESOLVED = "resolved";
  @NonNls public static final String ATTR_TYPE = "type";
  @NonNls public static final String ATTR_NAME = "name";
  @NonNls public static final String ATTR_ENCODING = "encoding";
  @NonNls public static final String ATTR_IDEKEY = "idekey";
  @NonNls public static final String STREAM_TYPE_STDOUT = "stdout";
  @NonNls public static final String STREAM_TYPE_STDERR = "stderr";

  /**
   * Looks first under the fixed Xdebug namespace URI. An empty value there counts as missing, and
   * the lookup is retried with whatever namespace the packet binds to the prefix xdebug.
   */
  public static @Nullable String getXdebugAttribute(final @NotNull String attributeName, final @NotNull Element packet) {
    String value = packet.getAttributeValue(attributeName, XDEBUG_NAMESPACE);
    if (StringUtil.isNotEmpty(value)) {
      return value;
    }
    // Handles packets that declare the xdebug prefix with a URI other than XDEBUG_NAMESPACE.
    Namespace namespace = packet.getNamespace(XDEBUG_NAMESPACE_PREFIX);
    return packet.getAttributeValue(attributeName, namespace);
  }

  /**
   * Same two-step lookup as getXdebugAttribute, but for a child element; a match under the fixed
   * URI wins.
   */
  public static @Nullable Element getXdebugTag(final @NotNull Element packet, final @NotNull String tagName) {
    Element tag = packet.getChild(tagName, XDEBUG_NAMESPACE);
    if (tag != null) return tag;
    Namespace namespace = packet.getNamespace(XDEBUG_NAMESPACE_PREFIX);
    return packet.getChild(tagName, namespace);
  }

  /**
   * Encodes the expression's bytes in the named charset with standard Base64, so "ab" in UTF-8
   * becomes "YWI=". An unknown charset name throws UnsupportedEncodingException.
   */
  public static String encode(final String expression, final String encoding) throws UnsupportedEncodingException {
    return Base64.getEncoder().encodeToString(expression.getBytes(encoding));
  }

  /**
   * Only the exact string "1" is true; null, "0", "true" and any other text give false.
   */
  public static boolean toBoolean(final @Nullable String value) {
    return TRUE.equals(value);
  }

  public static final String FALSE = "0";

  private static final Logger LOG = Logger.getInstance(DbgpUtil.class);

  private DbgpUtil() {
  }

  /**
   * Collects bytes up to the first NUL or the end of the stream. A decimal number there is a
   * length prefix; anything else is taken as a whole XML document.
   */
  private static @NotNull Element readDocumentFromProxyServer(final @NotNull InputStream is)
    throws IOException {
    ByteArrayOutputStream packetSizeBuffer = new ByteArrayOutputStream();
    while (true) {
      final int i = is.read();
      // Unlike readDocument, end of stream is not an error here; whatever was read so far is
      // decoded and parsed.
      if (i == 0 || i == -1) {
        break;
      }
      packetSizeBuffer.write(i);
    }

    final String s = packetSizeBuffer.toString(StandardCharsets.UTF_8);

    final int size;
    try {
      size = Integer.parseInt(s);
    }
    catch (NumberFormatException e) {
      // A non-numeric prefix, such as "<proxyinit .../>", is parsed directly as XML, so no body
      // follows it on the stream.
      return parseDocument(s);
    }

    return getDocument(is, size);
  }

  /**
   * Reads the length prefix byte by byte until the NUL separator, then hands the body read to
   * getDocument.
   */
  private static @NotNull Element readDocument(final @NotNull InputStream is)
    throws IOException {
    final ByteArrayOutputStream packetSizeBuffer = new ByteArrayOutputStream();
    final int size;
    while (true) {
      final int i = is.read();
      // End of stream before the separator means the connection closed mid-header.
      if (i == -1) {
        throw new IOException("input stream is finished");
      }

      if (i == 0) {
        try {
          // An empty prefix (a NUL as the first byte) also fails parseInt and is reported as an
          // invalid packet. The prefix bytes are logged as Base64.
          size = Integer.parseInt(packetSizeBuffer.toString(StandardCharsets.UTF_8));
        }
        catch (NumberFormatException e) {
          LOG.warn("Invalid packet: cannot parse size, got " + dump(packetSizeBuffer));
          throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
        }
        break;
      }

      packetSizeBuffer.write(i);
    }

    return getDocument(is, size);
  }

  /**
   * The size counts bytes, not characters, because the buffer is decoded as UTF-8 only after all
   * bytes are read.
   */
  private static @NotNull Element getDocument(final @NotNull InputStream is, final int size) throws IOException {
    if (size < 0) {
      LOG.warn("Invalid packet size: " + size);
      throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
    }
    final ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
    int count = 0;
    // The post-increment makes the loop run size + 1 times. The extra read consumes the
    // terminating NUL, which is not written to the buffer. With size 3, reads 1 to 3 take the body
    // and read 4 takes the NUL with count 4.
    while (count++ <= size) {
      final int i = is.read();
      if (i == -1) {
        throw new EOFException();
      }
      if (i == 0) {
        // count has already been incremented at this point, so a NUL on read n (1-based) gives
        // count == n. Any NUL arriving before read size + 1 fails this check.
        if (count <= size) {
          LOG.warn("Invalid packet size: " + count + " while expected " + size);
          LOG.warn("Last packet: " + dump(packetBuffer));
          throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
        }
      }
      else {
        packetBuffer.write(i);
      }
    }

    // With size 0 the buffer stays empty, and parseDocument rejects the empty text as an invalid
    // packet.
    return parseDocument(packetBuffer.toString(StandardCharsets.UTF_8));
  }

  /**
   * All parse failures are turned into an IOException with the localized invalid-packet message,
   * so callers handle one exception type for both framing and XML errors.
   */
  public static @NotNull Element parseDocument(final @NotNull String is) throws IOException {
    final String sanitized = removeDuplicateAttributes(is);
    final StringBuilder packet = new StringBuilder(sanitized);
    boolean dump = false;
    int i = 0;
    // drop characters that are not allowed in XML
    while (i < packet.length()) {
      final char c = packet.charAt(i);
      if (Verifier.isXMLCharacter(c)) {
        i++;
        continue;
      }
      LOG.warn("Illegal symbol in packet: 0x" + Integer.toHexString(c));
      dump = true;
      // The index is not advanced after a deletion, because the next character has shifted into
      // position i and must be checked too.
      packet.deleteCharAt(i);
    }
    // The text is logged once, before the characters were removed, so the offending characters
    // stay visible in the log.
    if (dump) {
      LOG.warn(sanitized);
    }

    try {
      return JDOMUtil.load(packet);
    }
    catch (JDOMException e) {
      // When the text was already logged during cleanup, only the exception is added, so the
      // packet is not written to the log twice.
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

  /**
   * Group 1 is the first name="value" pair and group 2 its name. Group 3 lazily spans the rest of
   * the same tag, since it cannot cross '>'. The trailing part matches a later pair with the same
   * name. The leading whitespace before the name and the '=' after the back-reference keep partial
   * names such as xsuccess from matching success.
   */
  private static final Pattern DUPLICATE_ATTRIBUTE_PATTERN = Pattern.compile("(\\s([\\w:]+)=\"[^\"]*\")([^>]*?)\\s\\2=\"[^\"]*\"");

  /**
   * Drops repeated attributes (e.g. success="1" success="1") from an Xdebug response, keeping the first occurrence.
   */
  private static @NotNull String removeDuplicateAttributes(final @NotNull String xml) {
    // Keeping $1$3 drops only the later pair: ` success="1" id="2" success="1"` becomes `
    // success="1" id="2"`.
    final String result = DUPLICATE_ATTRIBUTE_PATTERN.matcher(xml).replaceAll("$1$3");
    if (!result.equals(xml)) {
      LOG.warn("Removed duplicate XML attributes from Xdebug response");
    }
    return result;
  }

  /**
   * Loads the text straight through JDOM, skipping the duplicate-attribute and illegal-character
   * cleanup that parseDocument applies.
   */
  @TestOnly
  public static @NotNull DbgpInputMessage parsePacket(final @NotNull String packet) throws IOException, JDOMException {
    return parsePacket(JDOMUtil.load(packet));
  }

  /**
   * Dispatch goes by root tag name, then by command for response, by type for stream and by name
   * for notify. Any combination not matched reaches the exception at the end.
   */
  private static @NotNull DbgpInputMessage parsePacket(final @NotNull Element packet) throws IOException {
    final String rootTagName = packet.getName();

    if (ELEMENT_RESPONSE.equals(rootTagName)) {
      @NonNls final String commandName = packet.getAttributeValue(ATTR_RESPONSE_COMMAND);
      if (commandName == null) {
        throw new IOException("Deserialization exception: Cannot find attribute command name in response");
      }

      // A DBGP error child takes precedence over the command, so a failed breakpoint_set still
      // yields an ErrorResponse.
      final Element error = packet.getChild(ELEMENT_ERROR, DBGP_NAMESPACE);
      if (error != null) {
        return new ErrorResponse().deserialize(packet);
      }

      // The set lookups use the lowercased command name; the equalsIgnoreCase branches below are
      // case-insensitive either way.
      if (DbgpRequest.STATUS_RESPONSE_SET.contains(StringUtil.toLowerCase(commandName))) {
        return new StatusResponse().deserialize(packet);
      }
      else if ("breakpoint_set".equalsIgnoreCase(StringUtil.toLowerCase(commandName))) {
        return new BreakpointSetResponse().deserialize(packet);
      }
      else if ("breakpoint_get".equalsIgnoreCase(StringUtil.toLowerCase(commandName))) {
        return new BreakpointGetResponse().deserialize(packet);
      }
      else if ("breakpoint_remove".equalsIgnoreCase(StringUtil.toLowerCase(commandName))) {
        return new BreakpointRemoveResponse().deserialize(packet);
      }
      else if ("eval".equalsIgnoreCase(StringUtil.toLowerCase(commandName))) {
        return new EvalResponse().deserialize(packet);
      }
      else if ("property_get".equalsIgnoreCase(StringUtil.toLowerCase(commandName))) {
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
      else if (DbgpRequest.SET_RESPONSE_SET.contains(StringUtil.toLowerCase(commandName))) {
        return new SetResponse().deserialize(packet);
      }
      else if ("phpstorm_validation".equalsIgnoreCase(commandName)) {
        return new ValidationResponse().deserialize(packet);
      }
    }
    else if (ELEMENT_STREAM.equals(rootTagName)) {
      String streamType = packet.getAttributeValue(ATTR_TYPE);
      // Only stdout streams become messages; a stream of any other type, such as stderr, reaches
      // the exception at the end.
      if (STREAM_TYPE_STDOUT.equals(streamType)) {
        return new StdoutNotification().deserialize(packet);
      }
    }
    else if (ELEMENT_INIT.equals(rootTagName)) {
      return new InitNotification().deserialize(packet);
    }
    else if (ELEMENT_CLOUD_INIT.equals(rootTagName)) {
      return new CloudConnectionResponse().deserialize(packet);
    }
    else if (ELEMENT_CLOUD_STOP.equals(rootTagName)) {
      return new CloudConnectionResponse().deserialize(packet);
    }
    else if (ELEMENT_NOTIFY.equals(rootTagName)) {
      // Notify packets never fail here: the error, breakpoint_resolved and user names get their
      // own classes, and any other name becomes PhpUnknownNotification.
      String name = packet.getAttributeValue(ATTR_NAME);
      if (StringUtil.equals(name, "error")) {
        return new PhpErrorNotification().deserialize(packet);
      }
      else if (StringUtil.equals(name, "breakpoint_resolved")) {
        return new PhpResolvedBreakpointNotification().deserialize(packet);
      }
      else if (StringUtil.equals(name, "user")) {
        return new XdebugVariableNotification().deserialize(packet);
      }
      return new PhpUnknownNotification().deserialize(packet);
    }
    else if ("proxyinit".equalsIgnoreCase(rootTagName)) {
      return new ProxyInitResponse().deserialize(packet);
    }
    else if ("proxystop".equalsIgnoreCase(rootTagName)) {
      return new ProxyStopResponse().deserialize(packet);
    }
    // Also reached by a response whose command is not recognised, so the message names the root
    // tag even though the tag itself is known.
    throw new IOException("Unknown dbgp root tag:" + rootTagName);
  }

  /**
   * Used for a direct debugger connection, where every packet carries a numeric length prefix.
   */
  public static @NotNull DbgpInputMessage readMessage(final @NotNull InputStream is) throws IOException {
    return parsePacket(readDocument(is));
  }

  /**
   * Used for proxy traffic, where the proxy may send a bare XML reply with no length prefix.
   */
  public static @NotNull DbgpInputMessage readMessageFromProxyServer(final @NotNull InputStream is) throws IOException {
    return parsePacket(readDocumentFromProxyServer(is));
  }

  /**
   * Base64 turns raw bytes, including NULs and sequences that are not valid UTF-8, into printable
   * text for the log.
   */
  private static @NotNull String dump(final @NotNull ByteArrayOutputStream buffer) {
    return "BASE64[" +
           Base64.getEncoder().encodeToString(buffer.toByteArray()) +
           "]";
  }
}
