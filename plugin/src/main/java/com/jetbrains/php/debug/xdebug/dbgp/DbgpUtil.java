/*
 * Turns raw DBGp traffic into typed message objects. Two framing readers pull one packet's bytes
 * from a stream, and parseDocument strips characters XML forbids before JDOM parses the text.
 * parsePacket then dispatches on the root tag, the command attribute and the stream type.
 * readMessage uses the strict reader, while readMessageFromProxyServer also accepts a bare
 * NUL-terminated XML packet with no size prefix. The class also holds protocol tag and attribute
 * names plus small conversion helpers.
 */
package com.jetbrains.php.debug.xdebug.dbgp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.util.XMLChar;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointSetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.InitNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyValueResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyInitResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyStopResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.SetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StderrNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StdoutNotification;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DbgpUtil {
  /**
   * Only static members, so no instances are ever created.
   */
  private DbgpUtil() {
  }

  /**
   * DBGp carries booleans as the text "1" or "0"; toBoolean compares against TRUE, so any other
   * value, null included, counts as false.
   */
  public static final String TRUE = "1";  // NON-NLS - not a string
  public static final String FALSE = "0";  // NON-NLS - not a string
  public static final String BASE64 = "base64";  // NON-NLS - not a string

  public static final int DEFAULT_MAX_DEPTH = 3;
  public static final int DEFAULT_MAX_CHILDREN = 100;
  /**
   * parsePacket looks for the error child only in this namespace, so an error element under
   * another namespace is not recognised.
   */
  public static final Namespace DBGP_NAMESPACE = Namespace.getNamespace("urn:debugger_protocol_v1"); // NON-NLS - not a string
  public static final Namespace XDEBUG_NAMESPACE = Namespace.getNamespace("xdebug", "http://xdebug.org/dbgp/xdebug"); // NON-NLS - not a string

  /** The xdebug namespace as the packet declares it (Xdebug 3 names it with https), else XDEBUG_NAMESPACE. */
  public static Namespace xdebugNamespace(org.jdom.Element packet) {
    // Lookup is by prefix alone, so whatever URI the packet binds to that prefix is used in place
    // of the constant's.
    Namespace declared = packet.getNamespace(XDEBUG_NAMESPACE.getPrefix());
    return declared != null ? declared : XDEBUG_NAMESPACE;
  }

  //with namespace
  public static final String ELEMENT_INIT = "init"; // NON-NLS - not a string
  public static final String ELEMENT_PROPERTY = "property"; // NON-NLS - not a string
  public static final String ELEMENT_CONTEXT = "context"; // NON-NLS - not a string
  public static final String ELEMENT_ERROR = "error"; // NON-NLS - not a string
  public static final String ELEMENT_MESSAGE = "message"; // NON-NLS - not a string

  //without namespace
  public static final String ELEMENT_RESPONSE = "response"; // NON-NLS - not a string
  public static final String ELEMENT_STREAM = "stream"; // NON-NLS - not a string

  public static final String ATTR_RESPONSE_ID = "transaction_id"; // NON-NLS - not a string
  public static final String ATTR_RESPONSE_COMMAND = "command"; // NON-NLS - not a string
  public static final String ATTR_FILENAME = "filename"; // NON-NLS - not a string
  public static final String ATTR_STACK = "stack"; // NON-NLS - not a string
  public static final String ATTR_LEVEL = "level"; // NON-NLS - not a string
  public static final String ATTR_LINENO = "lineno"; // NON-NLS - not a string
  public static final String ATTR_WHERE = "where"; // NON-NLS - not a string
  public static final String ATTR_STATUS = "status"; // NON-NLS - not a string
  public static final String ATTR_REASON = "reason"; // NON-NLS - not a string
  public static final String ATTR_SUCCESS = "success"; // NON-NLS - not a string
  public static final String ATTR_SUPPORTED = "supported"; // NON-NLS - not a string
  public static final String ATTR_STATE = "state"; // NON-NLS - not a string
  public static final String ATTR_ID = "id"; // NON-NLS - not a string
  public static final String ATTR_STREAM_TYPE = "type"; // NON-NLS - not a string
  public static final String ATTR_NAME = "name"; // NON-NLS - not a string
  public static final String ATTR_ENCODING = "encoding"; // NON-NLS - not a string
  public static final String ATTR_IDEKEY = "idekey"; // NON-NLS - not a string

  public static final String STREAM_TYPE_STDOUT = "stdout"; // NON-NLS - not a string
  public static final String STREAM_TYPE_STDERR = "stderr"; // NON-NLS - not a string

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil");

  @NotNull
  private static Document readDocumentFromProxyServer(@NotNull final InputStream is) throws IOException {
    {
      // Collects bytes up to the first NUL; these are normally the decimal body length.
      final ByteArrayOutputStream packetSizeBuffer = new ByteArrayOutputStream();
      int c;
      while ((c = is.read()) != 0) {
        if (c == -1) {
          break;
        }
        packetSizeBuffer.write(c);
      }
      final String packetSizeStr = packetSizeBuffer.toString("UTF-8");
      final int packetSize;
      try {
        // If the prefix is not a number, the bytes read so far are taken to be the packet itself,
        // already ended by its NUL.
        packetSize = Integer.parseInt(packetSizeStr);
      }
      catch (NumberFormatException e) {
        // try to parse zero-terminated
        return parseDocument(packetSizeStr);
      }
      // With a negative size the body loop would not run at all, so it is rejected here.
      if (packetSize < 0) {
        LOG.warn("Invalid packet: negative size " + packetSize);
        throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
      }

      final ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
      int counter = 0;
      // Runs packetSize + 1 times to take the body plus its trailing NUL. For a size of 3, counter
      // is compared as 0, 1, 2 and 3, giving four reads; on the fourth read counter is 4, so the
      // NUL there passes.
      while (counter++ <= packetSize) {
        final int c2 = is.read();
        if (c2 == -1) {
          throw new EOFException();
        }
        // A NUL inside the body is fatal; only the NUL on the last read, after the body, passes.
        if (c2 == 0) {
          if (counter <= packetSize) {
            LOG.warn("Invalid packet size: " + counter + " while expected " + packetSize);
            LOG.warn("Last packet: " + dump(packetBuffer));
            throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
          }
        }
        else {
          packetBuffer.write(c2);
        }
      }

      // The size counts bytes, so the body is decoded as UTF-8 only after all of it has been read.
      return parseDocument(packetBuffer.toString("UTF-8"));
    }
  }

  @NotNull
  private static Document readDocument(@NotNull final InputStream is) throws IOException {
    final ByteArrayOutputStream packetSizeBuffer = new ByteArrayOutputStream();
    int c;
    while (true) {
      c = is.read();
      if (c == -1) {
        throw new IOException("input stream is finished");
      }
      // A NUL ends the size prefix; body reading and parsing happen inside this branch and return,
      // so the outer loop only ever gathers prefix bytes.
      if (c == 0) {
        final int packetSize;
        try {
          packetSize = Integer.parseInt(packetSizeBuffer.toString("UTF-8"));
        }
        catch (NumberFormatException e) {
          LOG.warn("Invalid packet: cannot parse size, got " + dump(packetSizeBuffer));
          throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
        }
        if (packetSize < 0) {
          LOG.warn("Invalid packet: negative size " + packetSize);
          throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
        }

        final ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
        int counter = 0;
        // Same loop as the proxy reader: size + 1 reads, and a NUL is accepted only on the last of
        // them.
        while (counter++ <= packetSize) {
          final int c2 = is.read();
          if (c2 == -1) {
            throw new EOFException();
          }
          if (c2 == 0) {
            if (counter <= packetSize) {
              LOG.warn("Invalid packet size: " + counter + " while expected " + packetSize);
              LOG.warn("Last packet: " + dump(packetBuffer));
              throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
            }
          }
          else {
            packetBuffer.write(c2);
          }
        }

        return parseDocument(packetBuffer.toString("UTF-8"));
      }
      packetSizeBuffer.write(c);
    }
  }

  @NotNull
  private static Document parseDocument(@NotNull String packet) throws IOException {
    final StringBuilder buffer = new StringBuilder(packet);
    boolean hasIllegalSymbols = false;
    int i = 0;
    while (i < buffer.length()) {
      // Walks by code point so a surrogate pair is tested and stepped over as one character, with
      // i moving by 2.
      final int c = buffer.codePointAt(i);
      if (XMLChar.isValid(c)) {
        i += Character.charCount(c);
        continue;
      }

      LOG.warn("Illegal symbol in packet: 0x" + Integer.toHexString(c));
      hasIllegalSymbols = true;
      // i is not advanced, because deleting shifts the next char into position i.
      buffer.deleteCharAt(i);
    }

    if (hasIllegalSymbols) {
      // The original, unstripped packet is logged once after all removals, not once per bad
      // symbol.
      LOG.warn(packet);
    }
    final Document document;
    try {
      document = JDOMUtil.loadDocument(buffer);
    }
    catch (JDOMException e) {
      // If the packet was already logged above it is not logged again; only the failure is
      // reported.
      if (!hasIllegalSymbols) {
        LOG.warn("Could not parse packet", e); // NON-NLS
        LOG.warn(packet);
      }
      else {
        LOG.warn("Could not parse the last packet", e); // NON-NLS
      }
      throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
    }
    return document;
  }

  @NotNull
  private static DbgpInputMessage parsePacket(@NotNull Document document) throws IOException {
    final Element rootTag = document.getRootElement();

    final String rootTagName = rootTag.getName();
    if (ELEMENT_RESPONSE.equals(rootTagName)) {
      final String commandName = rootTag.getAttributeValue(ATTR_RESPONSE_COMMAND);
      if (commandName == null) {
        // A response without a command is rejected before the error check, even if it carries an
        // error.
        throw new IOException("Deserialization exception: Cannot find attribute " + ATTR_RESPONSE_COMMAND + " name in " + ELEMENT_RESPONSE);
      }

      // An error child takes precedence over the command, so a failed command of any kind yields
      // an ErrorResponse.
      final Element errorTag = document.getRootElement().getChild(ELEMENT_ERROR, DBGP_NAMESPACE);
      if (errorTag != null) {
        return new ErrorResponse().deserialize(document);
      }

      else if (DbgpRequest.STATUS_RESPONSE_SET.contains(commandName.toLowerCase())) {
        // The status set is checked before the specific commands, so a command in that set is
        // always read as a StatusResponse.
        return new StatusResponse().deserialize(document);
      }
      else if ("breakpoint_set".equalsIgnoreCase(commandName.toLowerCase())) {
        return new BreakpointSetResponse().deserialize(document);
      }
      else if ("breakpoint_remove".equalsIgnoreCase(commandName.toLowerCase())) {
        return new BreakpointRemoveResponse().deserialize(document);
      }
      else if ("eval".equalsIgnoreCase(commandName.toLowerCase())) {
        return new EvalResponse().deserialize(document);
      }
      else if ("property_get".equalsIgnoreCase(commandName.toLowerCase())) {
        return new PropertyGetResponse().deserialize(document);
      }
      else if ("property_value".equalsIgnoreCase(commandName)) {
        return new PropertyValueResponse().deserialize(document);
      }
      else if ("stack_get".equalsIgnoreCase(commandName)) {
        return new StackGetResponse().deserialize(document);
      }
      else if ("context_names".equalsIgnoreCase(commandName)) {
        return new ContextNamesResponse().deserialize(document);
      }
      else if ("context_get".equalsIgnoreCase(commandName)) {
        return new ContextGetResponse().deserialize(document);
      }
      else if (DbgpRequest.SET_RESPONSE_SET.contains(commandName.toLowerCase())) {
        return new SetResponse().deserialize(document);
      }
    }
    else if (ELEMENT_STREAM.equals(rootTagName)) {
      final String type = rootTag.getAttributeValue(ATTR_STREAM_TYPE);
      if (STREAM_TYPE_STDERR.equals(type)) {
        return new StderrNotification().deserialize(document);
      }
      else if (STREAM_TYPE_STDOUT.equals(type)) {
        return new StdoutNotification().deserialize(document);
      }
    }
    else if (ELEMENT_INIT.equals(rootTagName)) {
      // init is matched case-sensitively, whereas proxyinit and proxystop ignore case.
      return new InitNotification().deserialize(document);
    }
    else if ("proxyinit".equalsIgnoreCase(rootTagName)) {
      return new ProxyInitResponse().deserialize(document);
    }
    else if ("proxystop".equalsIgnoreCase(rootTagName)) {
      return new ProxyStopResponse().deserialize(document);
    }

    throw new IOException("Unknown dbgp root tag:" + rootTagName);
  }

  @NotNull
  public static DbgpInputMessage readMessage(@NotNull InputStream inputStream) throws IOException {
    final Document document = readDocument(inputStream);
    return parsePacket(document);
  }

  @NotNull
  public static DbgpInputMessage readMessageFromProxyServer(@NotNull InputStream inputStream) throws IOException {
    final Document document = readDocumentFromProxyServer(inputStream);
    return parsePacket(document);
  }

  @NotNull
  public static String dump(@NotNull final Document document) {
    // Pretty-printed and trimmed, for readable log output.
    return new XMLOutputter(Format.getPrettyFormat()).outputString(document).trim();
  }

  @NotNull
  private static String dump(@NotNull final ByteArrayOutputStream buffer) {
    // Base64 keeps raw bytes, NULs included, printable inside one log line.
    return "BASE64[" + new String(new Base64().encode(buffer.toByteArray())) + "]";
  }

  public static String encode(final String expression, final String encoding) throws UnsupportedEncodingException {
    // The expression is converted to bytes in the named charset and then Base64-encoded, so "ab"
    // in UTF-8 becomes "YWI="; an unknown charset name throws UnsupportedEncodingException.
    return new String(new Base64().encode(expression.getBytes(encoding)));
  }

  public static boolean toBoolean(@Nullable String value) {
    return DbgpUtil.TRUE.equals(value);
  }

  public static int toInt(@Nullable final String value) throws IOException {
    try {
      // Null or non-numeric input makes parseInt throw NumberFormatException, which is mapped to
      // 0: "12" gives 12, "abc" gives 0.
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  @NotNull
  public static String decodeUrl(@SuppressWarnings("NullableProblems") @NotNull String netAddress) {
    try {
      // Decodes %XX escapes as UTF-8 bytes and turns '+' into a space, so "a%20b+c" becomes "a b
      // c".
      return URLDecoder.decode(netAddress, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      return null;
    }
  }
}
