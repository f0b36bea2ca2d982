/*
 * Checks how DBGp messages are written and read: how a proxyinit request is serialised, and how a
 * status word is parsed.
 */
package com.jetbrains.php.debug.xdebug.dbgp;

import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpStatus;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyInitRequest;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.*;

class DbgpOutputMessageTest {
  @Test
  void proxyInitQuotesAKeyWithSpaces() throws Exception {
    StringWriter out = new StringWriter();
    new ProxyInitRequest(9001, "my \"key\"").serialize(out);
    // The key contains a space and quotes, so it is wrapped in double quotes with its inner quotes
    // backslash-escaped; "-m 1" is always appended.
    assertEquals("proxyinit -p 9001 -k \"my \\\"key\\\"\" -m 1", out.toString());
  }

  @Test
  void unknownStatusIsRejected() throws Exception {
    assertEquals(DbgpStatus.BREAK, DbgpStatus.deserialize("break"));
    // An unknown status word is a protocol error, thrown as IOException rather than mapped to a
    // default.
    assertThrows(IOException.class, () -> DbgpStatus.deserialize("paused"));
  }
}
