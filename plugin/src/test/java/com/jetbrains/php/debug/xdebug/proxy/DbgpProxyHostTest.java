package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostAction;
import com.intellij.ide.plugins.HostDbgpProxy;
import com.jetbrains.php.run.RunHostTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class DbgpProxyHostTest {
  @Test
  void registersWithTheProxyAndCancelsTheRegistrationOnce(@TempDir Path dir) throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Thread proxy = new Thread(() -> {
      try {
        HostDbgpProxy.main(new String[]{String.valueOf(port)});
      }
      catch (Exception ignored) {
      }
    });
    proxy.setDaemon(true);
    proxy.start();
    Files.createDirectories(dir.resolve(".idea"));
    Files.writeString(dir.resolve(".idea/workspace.xml"), "<project version=\"4\"><component name=\"PhpXdebugProxy\" ide_key=\"TESTKEY\" " +
                                                          "host=\"localhost\" port=\"" + port + "\"/></project>");
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\n");
    ExampleHost.openFile(file);
    String printed = RunHostTest.printed(() -> HostAction.perform("DBGPProxyInitAction", file.toString(), null, getClass().getClassLoader()) +
                                               HostAction.perform("DBGPProxyStopAction", file.toString(), null, getClass().getClassLoader()) +
                                               HostAction.perform("DBGPProxyStopAction", file.toString(), null, getClass().getClassLoader()));
    assertTrue(printed.contains("registered with the DBGp proxy under the key 'TESTKEY'\nDBGp Proxy: The IDE is no longer registered " +
                                "with the DBGp proxy\nDBGp Proxy: no IDE is registered under the key TESTKEY\n"), printed);
  }
}
