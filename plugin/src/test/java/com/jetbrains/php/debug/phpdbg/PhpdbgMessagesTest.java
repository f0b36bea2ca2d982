/*
 * Checks how phpdbg messages go over the wire in both directions. A breakpoint request is written
 * as one command line. A reader over the byte stream hands back one typed message per call to
 * read(). Each test builds the reader on a UTF-8 byte array and calls read() in order, so every
 * cast must match the next tag in the stream.
 */
package com.jetbrains.php.debug.phpdbg;

import com.jetbrains.php.debug.phpdbg.connection.PhpdbgInputReader;
import com.jetbrains.php.debug.phpdbg.debugger.PhpdbgFrame;
import com.jetbrains.php.debug.phpdbg.messages.notifications.PhpdbgScriptOutputNotification;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgBreakpointSetRequest;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgBreakpointSetResponse;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgGetStackFramesResponse;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PhpdbgMessagesTest {
  @Test
  void breakpointRequestIsEncodedAsOneCommandLine() throws Exception {
    // Request ids are set by the caller, not the constructor; the id shows up as the trailing "-r
    // 5".
    PhpdbgBreakpointSetRequest request = new PhpdbgBreakpointSetRequest("/app/a.php", 12);
    request.setRequestId(5);
    StringWriter out = new StringWriter();
    request.serialize(out);
    assertEquals("break /app/a.php:12 -r 5", out.toString());
  }

  @Test
  void readerKeepsCharactersOutsideTheBasicPlane() throws Exception {
    // The emoji is a surrogate pair, so the reader must decode UTF-8 as whole code points or the
    // text comes back mangled.
    String stream = "<stream type=\"stdout\">x = \uD83D\uDE00</stream>";
    PhpdbgInputReader reader = new PhpdbgInputReader(new ByteArrayInputStream(stream.getBytes(StandardCharsets.UTF_8)));
    assertEquals("x = \uD83D\uDE00", ((PhpdbgScriptOutputNotification)reader.read()).getText());
  }

  @Test
  void readerSplitsTheStreamIntoTypedMessages() throws Exception {
    // The "prompt> " text before the first tag yields no message, since the first read() already
    // returns the breakpoint response. The stream carries three messages, and a fourth read has
    // nothing left.
    String stream = "prompt> <breakpoint id=\"3\" add=\"success\" req=\"2\"/>" +
                    "<stream type=\"stderr\">a &lt; b</stream>" +
                    "<backtrace req=\"7\"><frame id=\"0\" symbol=\"strlen\" internal=\"internal\"/>" +
                    "<frame id=\"1\" symbol=\"f\" file=\"/app/a.php\" line=\"10\"/></backtrace>";
    PhpdbgInputReader reader = new PhpdbgInputReader(new ByteArrayInputStream(stream.getBytes(StandardCharsets.UTF_8)));

    PhpdbgBreakpointSetResponse set = (PhpdbgBreakpointSetResponse)reader.read();
    assertEquals("3", set.getBreakpointId());
    assertEquals(2, set.getRequestId());
    assertTrue(set.isSuccessResponse());

    PhpdbgScriptOutputNotification output = (PhpdbgScriptOutputNotification)reader.read();
    // The entity "&lt;" is decoded, and type="stderr" marks the output as an error.
    assertEquals("a < b", output.getText());
    assertTrue(output.isError());

    // The two frame elements give a list of two.
    List<PhpdbgFrame> frames = ((PhpdbgGetStackFramesResponse)reader.read()).getStackFrames();
    assertEquals(2, frames.size());
    // Index 0 is not the first frame in the stream: the frame with a file and a line comes before
    // the internal one.
    assertEquals("/app/a.php", frames.get(0).getRemoteFileUrl());
    assertEquals(9, frames.get(0).getLine());

    // At end of stream read() throws IOException rather than returning null, so a loop over read()
    // ends through the exception.
    assertThrows(IOException.class, reader::read);
  }
}
