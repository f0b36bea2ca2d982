/*
 * Implements the wire format of the Zend debugger protocol: each packet is a 4-byte big-endian
 * length followed by a body that starts with a 2-byte message id from MessageId. Incoming traffic
 * goes through readPacket and then readMessage, which picks a message class by id and lets it
 * deserialize the rest of the body. Outgoing messages are serialized by writeMessage into a buffer
 * and framed by writePacket. parsePacketToDebugger decodes packets headed for the debugger: a few
 * notifications without a request id, then requests that carry a 4-byte request id. Strings are
 * length-prefixed byte arrays, decoded in a given charset or the platform default.
 */
package com.jetbrains.php.debug.zend;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.debug.zend.messages.AddBreakpointResponse;
import com.jetbrains.php.debug.zend.messages.AddConditionalBreakpointRequest;
import com.jetbrains.php.debug.zend.messages.AddLineBreakpointRequest;
import com.jetbrains.php.debug.zend.messages.AssignVarResponse;
import com.jetbrains.php.debug.zend.messages.ContinueProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.DeleteAllBreakpointResponse;
import com.jetbrains.php.debug.zend.messages.DeleteBreakpointResponse;
import com.jetbrains.php.debug.zend.messages.EvalResponse;
import com.jetbrains.php.debug.zend.messages.GetCWDResponse;
import com.jetbrains.php.debug.zend.messages.GetCallStackRequest;
import com.jetbrains.php.debug.zend.messages.GetCallStackResponse;
import com.jetbrains.php.debug.zend.messages.GetCallTraceResponse;
import com.jetbrains.php.debug.zend.messages.GetCodeCoverageResponse;
import com.jetbrains.php.debug.zend.messages.GetFileContentFastNotification;
import com.jetbrains.php.debug.zend.messages.GetFileContentNotification;
import com.jetbrains.php.debug.zend.messages.GetProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.GetStackVarResponse;
import com.jetbrains.php.debug.zend.messages.GetVarResponse;
import com.jetbrains.php.debug.zend.messages.GoResponse;
import com.jetbrains.php.debug.zend.messages.HeaderOutputNotification;
import com.jetbrains.php.debug.zend.messages.OutputNotification;
import com.jetbrains.php.debug.zend.messages.PhpErrorNotification;
import com.jetbrains.php.debug.zend.messages.ReadyNotification;
import com.jetbrains.php.debug.zend.messages.ScriptEndNotification;
import com.jetbrains.php.debug.zend.messages.SendFileContentNotification;
import com.jetbrains.php.debug.zend.messages.ServerErrorNotification;
import com.jetbrains.php.debug.zend.messages.SessionCloseNotification;
import com.jetbrains.php.debug.zend.messages.SessionCloseResponse;
import com.jetbrains.php.debug.zend.messages.SessionStartNotification;
import com.jetbrains.php.debug.zend.messages.SetOptionsResponse;
import com.jetbrains.php.debug.zend.messages.SetProtocolResponse;
import com.jetbrains.php.debug.zend.messages.StartProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.StartResponse;
import com.jetbrains.php.debug.zend.messages.StepIntoResponse;
import com.jetbrains.php.debug.zend.messages.StepOutResponse;
import com.jetbrains.php.debug.zend.messages.StepOverResponse;
import com.jetbrains.php.debug.zend.messages.StopResponse;
import com.jetbrains.php.debug.zend.messages.ZendDebugInputMessage;
import com.jetbrains.php.debug.zend.messages.ZendDebugOutputMessage;
import com.jetbrains.php.debug.zend.messages.ZendDebugRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ZendDebugUtil {

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.zend.ZendDebugUtil");

  public static final int PROTOCOL_V1 = 2006040701;
  public static final int PROTOCOL_V3 = 2006040703;
  public static final int PROTOCOL_V5 = 2006040705;
  public static final int PROTOCOL_V9 = 2006040905;

  private ZendDebugUtil() {}

  /**
   * Indexed by the base-2 logarithm of a PHP error code: code 1 maps to index 0, "Debug Error",
   * and code 2 to index 1.
   */
  private static String[] errorCodeToName = {
  "Debug Error",
  "Debug Warning",
  "Parsing Error",
  "Notice",
  "Fatal Error",
  "Core Warning",
  "Compile Error",
  "Compile Warning",
  "User Error",
  "User Warning",
  "User Notice",
  "Debug Strict (PHP 5)",
  };

  /**
   * An index past the end of the table, for example from code 4096 (log2 = 12 with 12 entries),
   * falls back to entry 3, "Notice".
   */
  public static String getErrorName(final int code) {
    final int index = getErrorIndex(code);
    if (index < errorCodeToName.length)
      return errorCodeToName[index];
    return errorCodeToName[3];
  }

  /**
   * The int cast truncates toward zero, so a code that is not a power of two maps to its highest
   * set bit, e.g. 3 (log2 ≈ 1.58) gives 1.
   */
  private static int getErrorIndex(int code) {
    // code is power of 2
    return (int) (Math.log(code) / Math.log(2));
  }

  /**
   * The length prefix counts bytes in the platform default charset, not chars, so a string with
   * multi-byte characters writes a prefix larger than str.length().
   */
  public static void writeString(DataOutputStream os, String str) throws IOException {
    byte[] bytes = str.getBytes();
    os.writeInt(bytes.length);
    os.write(bytes);
  }

  /**
   * Same framing for bytes the caller has already encoded.
   */
  public static void writeStringAsBytes(DataOutputStream os, byte[] str) throws IOException {
    os.writeInt(str.length);
    os.write(str);
  }

  /**
   * Decodes with the platform default charset, so it matches writeString only when both ends share
   * that default.
   */
  public static String readString(DataInputStream is) throws IOException {
    return new String(readStringAsBytes(is));
  }

  public static String readEncodedString(DataInputStream is, String encoding) throws IOException {
    byte[] str = readStringAsBytes(is);
    return getTextFromBytes(str, encoding);
  }

  /**
   * Framed like writeString, but encoded with the named charset, or with the default if
   * getBytesFromText cannot use that name.
   */
  public static void writeEncodedString(DataOutputStream os, String str, String encoding) throws IOException {
    byte[] bytes = getBytesFromText(str, encoding);
    os.writeInt(bytes.length);
    os.write(bytes);
  }

  /**
   * Catches every exception, so an unknown or null charset name falls back to the default charset
   * instead of failing.
   */
  public static byte[] getBytesFromText(String text, String encoding) {
    byte[] res;
    try {
      res = text.getBytes(encoding);
    } catch (Exception e) {
      res = text.getBytes();
    }
    return res;
  }

  /**
   * Mirror of getBytesFromText: an unusable encoding name falls back to the default charset.
   */
  public static String getTextFromBytes(byte[] theBytes, String encoding) {
    String res;
    try {
      res = new String(theBytes, encoding);
    } catch (Exception e) {
      res = new String(theBytes);
    }
    return res;
  }

  /**
   * Checks the length prefix before allocating: negative values and anything at or above 500 MiB
   * (524,288,000 bytes) throw, so a corrupt header cannot force a huge array. readFully then
   * blocks until every byte arrives, or throws EOFException.
   */
  public static byte[] readStringAsBytes(DataInputStream is) throws IOException {
    int size = is.readInt();
    if (size < 0) {
      throw new IOException("negative string length");
    }
    if (size >= 500 * 1024 * 1024) {
      throw new IOException("cannot accept too long string: " + size);
    }
    byte[] str = new byte[size];
    is.readFully(str);
    return str;
  }

  /**
   * Reads one frame body. The 50 MiB limit (52,428,800 bytes) uses >, so a packet of exactly that
   * size is accepted, unlike the >= check on strings.
   */
  public static byte[] readPacket(@NotNull final DataInputStream inputStream) throws IOException {
    final int packetLength = inputStream.readInt();

    if (packetLength < 0) {
      throw new IOException("negative packet length");
    }

    if (packetLength > 50 *  1024 * 1024) {
      throw new IOException("cannot accept too long packet: " + packetLength);
    }

    // may block
    final byte[] packet = new byte[packetLength];
    inputStream.readFully(packet);
    return packet;
  }

  /**
   * A body shorter than 2 bytes throws EOFException from readShort. After the id, the stream is
   * positioned at the payload, which each message's deserialize consumes. An unknown id is logged
   * at debug level and returns null, so callers must handle null.
   */
  @Nullable
  public static ZendDebugInputMessage readMessage(final byte[] packet) throws IOException {
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(packet));

    final short messageId = dataInputStream.readShort();
    // Reads the id from its own copy of the packet and leaves dataInputStream where it was.
    dumpPacket("message to ide id", packet);
    switch (messageId) {
      case MessageId.MSG_START_R:
        return new StartResponse().deserialize(dataInputStream);
      case MessageId.MSG_STOP_R:
        return new StopResponse().deserialize(dataInputStream);
      case MessageId.MSG_SESS_CLOSE_R:
        return new SessionCloseResponse().deserialize(dataInputStream);
      case MessageId.MSG_SET_OPTIONS_R:
        return new SetOptionsResponse().deserialize(dataInputStream);
      case MessageId.MSG_STEP_INTO_R:
        return new StepIntoResponse().deserialize(dataInputStream);
      case MessageId.MSG_STEP_OVER_R:
        return new StepOverResponse().deserialize(dataInputStream);
      case MessageId.MSG_STEP_OUT_R:
        return new StepOutResponse().deserialize(dataInputStream);
      case MessageId.MSG_GO_R:
        return new GoResponse().deserialize(dataInputStream);
      case MessageId.MSG_ADD_BREAKPOINT_R:
        return new AddBreakpointResponse().deserialize(dataInputStream);
      case MessageId.MSG_DEL_BREAKPOINT_R:
        return new DeleteBreakpointResponse().deserialize(dataInputStream);
      case MessageId.MSG_DEL_ALL_BREAKPOINTS_R:
        return new DeleteAllBreakpointResponse().deserialize(dataInputStream);
      case MessageId.MSG_EVAL_R:
        return new EvalResponse().deserialize(dataInputStream);
      case MessageId.MSG_GET_VAR_R:
        return new GetVarResponse().deserialize(dataInputStream);
      case MessageId.MSG_ASSIGN_VAR_R:
        return new AssignVarResponse().deserialize(dataInputStream);
      case MessageId.MSG_GET_CALL_STACK_R:
        return new GetCallStackResponse().deserialize(dataInputStream);
      case MessageId.MSG_GET_STACK_VAR_R:
        return new GetStackVarResponse().deserialize(dataInputStream);
      case MessageId.MSG_GET_CWD_R:
        return new GetCWDResponse().deserialize(dataInputStream);
      // Notifications share this switch with replies. MSG_CONTINUE_PROCESS_FILE is absent because
      // it only travels toward the debugger.
      case MessageId.MSG_SCRIPT_END:
        return new ScriptEndNotification().deserialize(dataInputStream);
      case MessageId.MSG_READY:
        return new ReadyNotification().deserialize(dataInputStream);
      case MessageId.MSG_OUTPUT:
        return new OutputNotification().deserialize(dataInputStream);
      case MessageId.MSG_SESS_START:
        return new SessionStartNotification().deserialize(dataInputStream);
      case MessageId.MSG_PHP_ERROR:
        return new PhpErrorNotification().deserialize(dataInputStream);
      case MessageId.MSG_ERROR:
        return new ServerErrorNotification().deserialize(dataInputStream);
      case MessageId.MSG_HEADER_OUTPUT:
        return new HeaderOutputNotification().deserialize(dataInputStream);
      case MessageId.MSG_START_PROCESS_FILE:
        return new StartProcessFileNotification().deserialize(dataInputStream);
      case MessageId.MSG_GET_FILE_CONTENT:
        return new GetFileContentNotification().deserialize(dataInputStream);
      case MessageId.MSG_GET_FILE_CONTENT_FAST:
        return new GetFileContentFastNotification().deserialize(dataInputStream);

      // Protocol, profiler, trace and coverage replies use the ids above 11000.
      case MessageId.MSG_SET_PROTOCOL_R:
        return new SetProtocolResponse().deserialize(dataInputStream);
      case MessageId.MSG_GET_PROFILER_INFO_R:
        return new GetProfilerInfoResponse().deserialize(dataInputStream);
      case MessageId.MSG_GET_SCRIPT_PROFILER_INFO_R:
        return new GetScriptProfilerInfoResponse().deserialize(dataInputStream);

      case MessageId.MSG_GET_CALL_TRACE_R:
        return new GetCallTraceResponse().deserialize(dataInputStream);

      case MessageId.MSG_GET_CODE_COVERAGE_R:
        return new GetCodeCoverageResponse().deserialize(dataInputStream);

      default:
        LOG.debug("unknown message of type: " + messageId + " packet length: " + packet.length);
        return null;
    }
  }

  /**
   * Writes the length prefix before the body and flushes, so the peer gets the complete frame at
   * once.
   */
  public static void writePacket(@NotNull final DataOutputStream outputStream, final byte[] packet) throws IOException {
      outputStream.writeInt(packet.length);
      outputStream.write(packet);
      outputStream.flush();
  }

  /**
   * Serializes into memory first because the length prefix must be known before any byte reaches
   * outputStream.
   */
  public static void writeMessage(@NotNull final DataOutputStream outputStream, @NotNull final ZendDebugOutputMessage outputMessage) throws IOException {
    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    outputMessage.serialize(new DataOutputStream(byteArrayOutputStream));

    final byte[] packet = byteArrayOutputStream.toByteArray();

    writePacket(outputStream, packet);
  }

  /**
   * The first switch handles ids that carry no request id. For MSG_SEND_FILE_CONTENT the body is
   * an error code, a file id and then a length-prefixed content block. Any id that no switch
   * handles returns null.
   */
  @Nullable
  public static ZendDebugOutputMessage parsePacketToDebugger(final byte[] packet) throws IOException {
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));

    final short messageId = in.readShort();
    dumpPacket("message to debugger", packet);
    switch (messageId) {
      case MessageId.MSG_SESS_CLOSE:
        return new SessionCloseNotification();
      case MessageId.MSG_CONTINUE_PROCESS_FILE:
        return new ContinueProcessFileNotification();
      case MessageId.MSG_SEND_FILE_CONTENT:
        int errorCode = in.readInt();
        int fileId = in.readInt();
        final byte[] fileContent = readStringAsBytes(in);
        final String content = new String(fileContent);
        //todo check utf-8 content charsets

        return new SendFileContentNotification(errorCode, fileId, fileContent);
    }
    // it is a request
    ZendDebugRequest request = null;
    // Read for every id that reaches this point, so a request packet must hold at least 6 bytes or
    // readInt throws EOFException.
    int requestId = in.readInt();
    switch (messageId) {
      case MessageId.MSG_ADD_BREAKPOINT:
        // A type other than 1 or 2 leaves request null, and the method returns null.
        final short bpType = in.readShort();
        final short bpLifetime = in.readShort(); //lifetime
        // 2 is a conditional breakpoint, 1 is a line breakpoint
        if (bpType == 2) {
          request = new AddConditionalBreakpointRequest(bpLifetime, readString(in));
        }
        else if (bpType == 1) {
          // Java evaluates arguments left to right, so the file name string is read before the
          // line number, matching their order on the wire.
          request = new AddLineBreakpointRequest(readString(in), in.readInt(), bpLifetime);
        }
        break;
      case MessageId.MSG_GET_CALL_STACK:
        request = new GetCallStackRequest();
        break;
    }

    if (request != null) {
      // Carries the id over, so the reply to this request can be matched to it.
      request.setRequestId(requestId);
      return request;
    } else {
      return null;
    }
  }

  /**
   * Reads the message id of the packet; nothing is written out
   *
   * @param description packet target
   * @param packet packet
   */
  private static void dumpPacket(@NotNull String description, byte[] packet) {
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
    try {
      in.readShort();
    } catch (IOException ignored) {
      // Unlikely to happen and nothing to do anyway; just skip exceptions
    }
  }

  public static String getDebugHost() {
    try {
      InetAddress localHost = InetAddress.getLocalHost();
      return localHost.getHostAddress() + ",127.0.0.1";
    }
    catch (UnknownHostException e) {
      // on machines with fake hosts, if we can't resolve the name just
      // pass 127.0.0.1
      return "127.0.0.1";
    }
    catch (Exception e) {
      LOG.warn("Unexpected exception while getting local host settings", e);
      return "127.0.0.1";
    }
  }
}
