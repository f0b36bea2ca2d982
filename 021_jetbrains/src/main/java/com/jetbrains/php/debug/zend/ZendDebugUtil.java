/*
 * Encodes and decodes the Zend Debugger wire protocol. Every packet is a 4-byte big-endian length
 * followed by a body whose first two bytes are a message id. readPacket takes one packet from a
 * stream, and readMessage picks a response or notification class by that id and lets it
 * deserialize the rest. writeMessage serializes an outgoing message into memory, and writePacket
 * frames it. parsePacketToDebugger decodes packets travelling the other way, toward the debugger.
 * Strings are int-length-prefixed byte arrays, with encoding helpers that fall back to the
 * platform charset.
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
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ZendDebugUtil
{
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.zend.ZendDebugUtil");

  public static final int PROTOCOL_V1 = 2006040701;
  public static final int PROTOCOL_V3 = 2006040703;
  public static final int PROTOCOL_V5 = 2006040705;
  public static final int PROTOCOL_V9 = 2006040905;

  private ZendDebugUtil() {
  }

  /**
   * Entry i is the name for the error code 2 to the power i, as the trailing comments show;
   * getErrorIndex turns a code into that position.
   */
  private static String[] errorCodeToName =
    {"Debug Error",     // 1
      "Debug Warning",   // 2
      "Parsing Error",   // 4
      "Notice",           // 8
      "Fatal Error",     // 16
      "Core Warning",    // 32
      "Compile Error",  // 64
      "Compile Warning",//128
      "User Error",     //256
      "User Warning",   //512
      "User Notice",   //1024
      "Debug Strict (PHP 5)" //2048
    };

  /**
   * Maps a code to a table entry through its base-2 logarithm. A code with several bits set lands
   * on its highest bit, so 6 gives index 2, "Parsing Error". Codes past the table, such as 4096
   * giving index 12, fall back to entry 3, "Notice".
   */
  public static String getErrorName(int code) {
    int index = getErrorIndex(code);

    if (index < errorCodeToName.length) {
      return errorCodeToName[index];
    }
    return errorCodeToName[3];
  }

  private static int getErrorIndex(int code) {
    // Computes log2 as a ratio of natural logs, and the int cast truncates the fraction.
    return (int)(Math.log(code)/Math.log(2));
  }

  /**
   * The prefix counts bytes in the platform default charset, not characters, so it can exceed
   * line.length() for non-ASCII text; readString is the matching reader.
   */
  public static void writeString(DataOutputStream out, String line) throws IOException {
    byte[] byteArray = line.getBytes();
    out.writeInt(byteArray.length);
    out.write(byteArray);
  }

  /**
   * Same framing as writeString, for bytes the caller has already encoded.
   */
  public static void writeStringAsBytes(DataOutputStream out, byte[] byteArray) throws IOException {
    out.writeInt(byteArray.length);
    out.write(byteArray);
  }

  /**
   * Decodes with the platform default charset, so it round-trips writeString only when both sides
   * share that charset.
   */
  public static String readString(DataInputStream in) throws IOException {
    return new String(readStringAsBytes(in));
  }

  /**
   * Reads the length-prefixed bytes first, then decodes them with the named charset or the default
   * fallback from getTextFromBytes.
   */
  public static String readEncodedString(DataInputStream in, String encoding) throws IOException {
    byte[] byteArray = readStringAsBytes(in);
    String rv = getTextFromBytes(byteArray,encoding);
    return rv;
  }

  public static void writeEncodedString(DataOutputStream out, String line, String encoding) throws IOException {
    byte[] byteArray = getBytesFromText(line, encoding);
    out.writeInt(byteArray.length);
    out.write(byteArray);
  }

  /**
   * Any exception from the named charset lookup, such as an unknown name or a null encoding, is
   * swallowed, and the platform default is used instead, so this never throws for a bad encoding.
   */
  public static byte[] getBytesFromText(String text,String encoding){
    try {
      return text.getBytes(encoding);
    } catch (Exception e) {
    }
    return text.getBytes();
  }

  /**
   * Mirrors getBytesFromText: a failing charset name silently degrades to the platform default.
   */
  public static String getTextFromBytes(byte[] theBytes, String encoding){
    try {
      return new String(theBytes,encoding);
    } catch (Exception e) {
    }
    return new String(theBytes);
  }

  /**
   * Reads a signed 4-byte length, then exactly that many bytes; readFully throws EOFException if
   * the stream ends early. The bound (0x1F400000 equals 500 * 1024 * 1024) is enforced only when
   * assertions are enabled.
   */
  public static byte[] readStringAsBytes(DataInputStream in) throws IOException {
    int size = in.readInt();
    assert size < 0x1F400000;
    byte[] byteArray = new byte[size];
    in.readFully(byteArray);
    return byteArray;
  }


  /**
   * Rejects lengths below 0 or above 50 * 1024 * 1024 before allocating, so a bad header fails
   * with IOException instead of reserving the memory; a body cut short ends in EOFException from
   * readFully.
   */
  public static byte[] readPacket(@NotNull DataInputStream inputStream) throws IOException {
    int packetLength = inputStream.readInt();
    if (packetLength < 0) {
      throw new IOException("negative packet length");
    }
    if (packetLength > 50*1024*1024) {
      throw new IOException("cannot accept too long packet: " + packetLength);
    }
    byte[] packet = new byte[packetLength];
    inputStream.readFully(packet);
    return packet;
  }

  /**
   * After the 2-byte id, the stream sits at the payload, which the chosen class reads in its own
   * deserialize. Ids 1001–1036 are responses, 2002–2009 are notifications, 10001–10002 are
   * file-content notifications and 11000–11014 are profiler messages. For example, a body starting
   * 0x03 0xE9 reads as 1001 and yields a StartResponse. An unknown id is logged at debug level and
   * yields null.
   */
  @Nullable
  public static ZendDebugInputMessage readMessage(byte[] packet) throws IOException {
    final ByteArrayInputStream packetStream = new ByteArrayInputStream(packet);
    final DataInputStream dataInputStream = new DataInputStream(packetStream);
    short messageId = dataInputStream.readShort();
    // dumpPacket reads from its own stream over the same array, so dataInputStream stays
    // positioned after the id.
    dumpPacket("message to ide id", packet);
    switch (messageId) {
      case 1001: {
        return (ZendDebugInputMessage)new StartResponse().deserialize(dataInputStream);
      }
      case 1002: {
        return (ZendDebugInputMessage)new StopResponse().deserialize(dataInputStream);
      }
      case 1003: {
        return (ZendDebugInputMessage)new SessionCloseResponse().deserialize(dataInputStream);
      }
      case 1004: {
        return (ZendDebugInputMessage)new SetOptionsResponse().deserialize(dataInputStream);

      }
      case 1011: {
        return (ZendDebugInputMessage)new StepIntoResponse().deserialize(dataInputStream);
      }
      case 1012: {
        return (ZendDebugInputMessage)new StepOverResponse().deserialize(dataInputStream);
      }
      case 1013: {
        return (ZendDebugInputMessage)new StepOutResponse().deserialize(dataInputStream);
      }
      case 1014: {
        return (ZendDebugInputMessage)new GoResponse().deserialize(dataInputStream);
      }
      case 1021: {
        return (ZendDebugInputMessage)new AddBreakpointResponse().deserialize(dataInputStream);
      }
      case 1022: {
        return (ZendDebugInputMessage)new DeleteBreakpointResponse().deserialize(dataInputStream);
      }
      case 1023: {
        return (ZendDebugInputMessage)new DeleteAllBreakpointResponse().deserialize(dataInputStream);
      }
      case 1031: {
        return (ZendDebugInputMessage)new EvalResponse().deserialize(dataInputStream);
      }
      case 1032: {
        return (ZendDebugInputMessage)new GetVarResponse().deserialize(dataInputStream);
      }
      case 1033: {
        return (ZendDebugInputMessage)new AssignVarResponse().deserialize(dataInputStream);
      }
      case 1034: {
        return (ZendDebugInputMessage)new GetCallStackResponse().deserialize(dataInputStream);
      }
      case 1035: {
        return (ZendDebugInputMessage)new GetStackVarResponse().deserialize(dataInputStream);
      }
      case 1036: {
        return (ZendDebugInputMessage)new GetCWDResponse().deserialize(dataInputStream);
      }
      // notifications
      case 2002: {
        return (ZendDebugInputMessage)new ScriptEndNotification().deserialize(dataInputStream);
      }
      case 2003: {
        return (ZendDebugInputMessage)new ReadyNotification().deserialize(dataInputStream);
      }
      case 2004: {
        return (ZendDebugInputMessage)new OutputNotification().deserialize(dataInputStream);
      }

      case 2005: {
        return (ZendDebugInputMessage)new SessionStartNotification().deserialize(dataInputStream);
      }
      case 2006: {
        return (ZendDebugInputMessage)new PhpErrorNotification().deserialize(dataInputStream);
      }
      case 2007: {
        return (ZendDebugInputMessage)new ServerErrorNotification().deserialize(dataInputStream);
      }
      case 2008: {
        return (ZendDebugInputMessage)new HeaderOutputNotification().deserialize(dataInputStream);
      }
      case 2009: {
        return (ZendDebugInputMessage)new StartProcessFileNotification().deserialize(dataInputStream);
      }
      case 10001: {
        return (ZendDebugInputMessage)new GetFileContentNotification().deserialize(dataInputStream);
      }
      case 10002: {
         return (ZendDebugInputMessage)new GetFileContentFastNotification().deserialize(dataInputStream);
      }
      // profiler
      case 11000: {
        return (ZendDebugInputMessage)new SetProtocolResponse().deserialize(dataInputStream);
      }

      case 11011: {
        return (ZendDebugInputMessage)new GetProfilerInfoResponse().deserialize(dataInputStream);
      }

      case 11012: {
        return (ZendDebugInputMessage)new GetScriptProfilerInfoResponse().deserialize(dataInputStream);
      }
      case 11013: {
        return (ZendDebugInputMessage)new GetCallTraceResponse().deserialize(dataInputStream);
      }
      case 11014: {
        return (ZendDebugInputMessage)new GetCodeCoverageResponse().deserialize(dataInputStream);
      }
    }
    LOG.debug("unknown message of type: " + messageId + " packet length: " + packet.length);
    return null;
  }

  /**
   * The 4-byte length is the counterpart of readPacket; flush pushes buffered bytes to the
   * underlying stream before returning.
   */
  public static void writePacket(@NotNull DataOutputStream outputStream, byte[] packet) throws IOException {
    outputStream.writeInt(packet.length);
    outputStream.write(packet);
    outputStream.flush();
  }

  /**
   * The body is built in memory first because its length has to be written before it; a 10-byte
   * body goes out as 14 bytes.
   */
  public static void writeMessage(@NotNull DataOutputStream outputStream, @NotNull ZendDebugOutputMessage outputMessage) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    outputMessage.serialize(new DataOutputStream(byteArrayOutputStream));
    final byte[] packet = byteArrayOutputStream.toByteArray();
    writePacket(outputStream, packet);
  }

  /**
   * Decodes a packet headed to the debugger. Request kinds (21, 34 and the default) read an int
   * request id right after the 2-byte id and set it on the result. Notifications (3 and 2010)
   * carry nothing more.
   */
  @Nullable
  public static ZendDebugOutputMessage parsePacketToDebugger(byte[] packet) throws IOException {
    final ByteArrayInputStream packetStream = new ByteArrayInputStream(packet);
    final DataInputStream in = new DataInputStream(packetStream);
    short messageId = in.readShort();
    dumpPacket("message to debugger", packet);
    switch (messageId) {
      case 3: {
        return new SessionCloseNotification();
      }
      case 21: {
        ZendDebugRequest request = null;
        final int requestId = in.readInt();
        short type = in.readShort();
        short lifetime = in.readShort();
        // Type 2 reads only a string after the lifetime, and type 1 reads a string and an int; any
        // other type leaves request null and the method returns null.
        if (type == 2) {
          request = new AddConditionalBreakpointRequest(lifetime, readString(in));
        }
        else if (type == 1) {
          // Java evaluates arguments left to right, so the string is read before the int, matching
          // their order on the wire.
          request = new AddLineBreakpointRequest(readString(in), in.readInt(), lifetime);
        }
        if (request != null) {
          request.setRequestId(requestId);
          return request;
        }
        return null;
      }
      case 34: {
        ZendDebugRequest request = null;
        final int requestId = in.readInt();
        request = new GetCallStackRequest();
        if (request != null) {
          request.setRequestId(requestId);
          return request;
        }
        return null;
      }

      case 2010: {
        return new ContinueProcessFileNotification();
      }

      case 11001: {
          // The payload is two ints followed by length-prefixed bytes, which are passed on without
          // decoding.
          int param1 = in.readInt();
          int param2 = in.readInt();
          byte[] fileContent = readStringAsBytes(in);
          String asString = new String(fileContent);
          return new SendFileContentNotification(param1,param2,fileContent);
      }
      default:
        // any other request still carries a request id
        in.readInt();
        return null;
    }
  }

  /**
   * Reads the id from a separate stream over the packet, so the caller's position is left
   * unchanged. A packet shorter than two bytes causes an IOException, which is swallowed here.
   */
  private static void dumpPacket(@NotNull String description, byte[] packet) {
    final ByteArrayInputStream packetStream = new ByteArrayInputStream(packet);
    final DataInputStream in = new DataInputStream(packetStream);
    short messageId;
    try {
      messageId = in.readShort();
    }
    catch (IOException e) {
    }
  }

  public static String getDebugHost(){
    try {
      InetAddress localHost = Inet4Address.getLocalHost();
      return localHost.getHostAddress() + ",127.0.0.1";
    } catch (UnknownHostException e) {

    }
    return "127.0.0.1";
  }
}
