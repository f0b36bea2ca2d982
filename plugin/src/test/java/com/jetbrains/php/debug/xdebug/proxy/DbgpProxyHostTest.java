/*
 * Runs the proxy init and stop actions against an in-process DBGp proxy on a free port. The host
 * and port come from a workspace.xml written into the temp project. With no IDE key stored, the
 * first init prints only a newline and complains on stderr. The key is then supplied through
 * DialogWrapper.typedByUser, registered, and cancelled twice; the second stop finds no
 * registration. stderr and typedByUser are process-wide, so both are restored in finally.
 */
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DbgpProxyHostTest {
  @Test
  void registersWithTheProxyAndCancelsTheRegistrationOnce(@TempDir Path dir) throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // The proxy runs on its own thread; being a daemon, it cannot keep the test JVM alive, and any
    // exception it throws is dropped.
    Thread proxy = new Thread(() -> {
      try {
        HostDbgpProxy.main(new String[]{String.valueOf(port)});
      }
      catch (Exception ignored) {
      }
    });
    proxy.setDaemon(true);
    proxy.start();
    // With no IDE key stored the action asks for the proxy's page, which shows the stored host and port: OK is refused (the
    // page's error printed) until the user types the key.
    Files.createDirectories(dir.resolve(".idea"));
    Files.writeString(dir.resolve(".idea/workspace.xml"), "<project version=\"4\"><component name=\"PhpXdebugProxy\" ide_key=\"\" " +
                                                          "host=\"localhost\" port=\"" + port + "\"/></project>");
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\n");
    ExampleHost.openFile(file);
    // stderr is swapped for a buffer to catch the action's complaint; autoflush makes the text
    // visible at once.
    java.io.PrintStream err = System.err;
    java.io.ByteArrayOutputStream complaints = new java.io.ByteArrayOutputStream();
    System.setErr(new java.io.PrintStream(complaints, true));
    String printed;
    try {
      // With no key typed yet, the action's standard output is just a newline; its complaint goes
      // to stderr.
      assertEquals("\n", RunHostTest.printed(() -> HostAction.perform("DBGPProxyInitAction", file.toString(), null, getClass().getClassLoader())));
      com.intellij.openapi.ui.DialogWrapper.typedByUser = "TESTKEY";
      // The three action results are concatenated, so printed holds register, cancel, and a second
      // cancel in that order.
      printed = RunHostTest.printed(() -> HostAction.perform("DBGPProxyInitAction", file.toString(), null, getClass().getClassLoader()) +
                                          HostAction.perform("DBGPProxyStopAction", file.toString(), null, getClass().getClassLoader()) +
                                          HostAction.perform("DBGPProxyStopAction", file.toString(), null, getClass().getClassLoader()));
    }
    finally {
      System.setErr(err);
      com.intellij.openapi.ui.DialogWrapper.typedByUser = null;
    }
    // The refusal message from the first run must have reached stderr.
    assertTrue(complaints.toString().contains("DBGp Proxy: IDE key is not specified or invalid\n"), complaints.toString());
    assertTrue(printed.contains("registered with the DBGp proxy under the key 'TESTKEY'\nDBGp Proxy: The IDE is no longer registered " +
                                "with the DBGp proxy\nDBGp Proxy: no IDE is registered under the key TESTKEY\n"), printed);
  }
}
