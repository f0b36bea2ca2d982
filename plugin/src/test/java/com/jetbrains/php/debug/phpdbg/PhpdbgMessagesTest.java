package com.jetbrains.php.debug.phpdbg;

import com.jetbrains.php.debug.phpdbg.debugger.PhpdbgFrame;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgBreakpointSetRequest;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgGetStackFramesResponse;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PhpdbgMessagesTest {
  @Test
  void breakpointRequestIsEncodedAsOneCommandLine() throws Exception {
    PhpdbgBreakpointSetRequest request = new PhpdbgBreakpointSetRequest("/app/a.php", 12);
    request.setRequestId(5);
    StringWriter out = new StringWriter();
    request.serialize(out);
    assertEquals("break /app/a.php:12 -r 5", out.toString());
  }

  @Test
  void backtraceGivesInternalFramesTheNextLocation() throws Exception {
    String xml = "<backtrace req=\"7\"><frame id=\"0\" symbol=\"strlen\" internal=\"internal\"/>" +
                 "<frame id=\"1\" symbol=\"f\" file=\"/app/a.php\" line=\"10\"/></backtrace>";
    PhpdbgGetStackFramesResponse response = new PhpdbgGetStackFramesResponse();
    response.deserialize(new SAXBuilder().build(new StringReader(xml)));
    assertEquals(7, response.getRequestId());
    assertTrue(response.isSuccessResponse());
    List<PhpdbgFrame> frames = response.getStackFrames();
    assertEquals(2, frames.size());
    assertEquals("/app/a.php", frames.get(0).getRemoteFileUrl());
    assertEquals(9, frames.get(0).getLine());
    assertEquals("strlen", frames.get(0).getFunctionName());
  }
}
