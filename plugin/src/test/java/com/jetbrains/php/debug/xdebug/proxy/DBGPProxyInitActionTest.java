/*
 * Checks the proxy init action end to end, without a network. The action class is found by id in
 * the plugin descriptor and built by reflection. The request is serialised from the project's
 * stored IDE key and Xdebug port. NUL-terminated proxy replies are read through DbgpUtil and
 * turned into a success or a refusal.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DBGPProxyInitActionTest {
  @Test
  void registersTheIdeKeyWithTheDebuggersPortAndReadsTheProxysAnswer(@TempDir Path dir) throws Exception {
    // Looks the class up by action id in the descriptor, so the test exercises the class actually
    // registered.
    String actionClass = ExampleHost.descriptorEntries(getClass().getClassLoader(), "action").stream()
      .filter(e -> e.getAttribute("id").equals("DBGPProxyInitAction")).findFirst().orElseThrow().getAttribute("class");
    // Needs a public no-argument constructor, as the descriptor would.
    DBGPProxyInitAction action = (DBGPProxyInitAction)Class.forName(actionClass).getDeclaredConstructor().newInstance();
    HostProject project = new HostProject(dir);
    DBGPProxySettings.getInstance(project).getState().setIdeKey("ALICE");
    // The "-p" value comes from the project's Xdebug debug port, not from the proxy settings.
    PhpProjectDebugConfiguration.getInstance(project).getState().setXDebugDebugPort(9003);

    StringWriter request = new StringWriter();
    action.createOutputMessage(project).serialize(request);
    assertEquals("proxyinit -p 9003 -k ALICE -m 1", request.toString());

    // A success="1" reply counts as registered, and its message names the key.
    DBGPProxyActionBase.ResponseResult registered = action.createResponseResult(DbgpUtil.readMessageFromProxyServer(
      stream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><proxyinit success=\"1\" idekey=\"ALICE\" address=\"proxy.test\" port=\"9003\"/>")));
    assertTrue(registered.isSuccess());
    assertTrue(registered.getMessage().contains("ALICE"), registered.getMessage());
    DBGPProxyActionBase.ResponseResult refused = action.createResponseResult(DbgpUtil.readMessageFromProxyServer(
      stream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><proxyinit success=\"0\"><error id=\"3\"><message>key in use</message></error></proxyinit>")));
    assertFalse(refused.isSuccess());
    assertEquals("key in use", refused.getMessage());
  }

  /**
   * DBGp packets end with a NUL byte; the reader relies on it to find the end of the XML.
   */
  private static ByteArrayInputStream stream(String packet) {
    return new ByteArrayInputStream((packet + "\0").getBytes(StandardCharsets.UTF_8));
  }
}
