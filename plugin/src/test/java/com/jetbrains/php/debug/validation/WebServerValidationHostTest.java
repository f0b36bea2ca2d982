/*
 * Runs the web server validation action against a real PHP built-in server and checks what it
 * prints. Each test binds a free port, then starts "php -S" on a temp directory holding an
 * index.php. It puts the dialog input (folder, tab, URL) in the static DialogWrapper.typedByUser,
 * then runs the action by id. Tests are skipped through assumptions when /usr/bin/php or Xdebug 3
 * is missing. The finally blocks clear the static input and stop the server, because later tests
 * share that field.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.ide.plugins.HostAction;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.php.run.RunHostTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class WebServerValidationHostTest {
  @Test
  void validateReadsTheXdebug3SettingsOfTheWebServer(@TempDir Path dir) throws Exception {
    // The test needs a PHP binary at this fixed path; without one it is skipped, not failed.
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/php")), "no PHP");
    int port;
    // Binding port 0 lets the OS pick a free port. The socket is closed at once so the PHP server
    // can bind the same number, which is only very likely still free.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Path index = Files.writeString(dir.resolve("index.php"), "<?php\necho 1;\n");
    // The -d options set the ini values the validation is expected to report back: debug port 9003
    // and a log file in the temp dir. Server output is discarded so the pipe can never fill and
    // block the process.
    Process server = new ProcessBuilder("/usr/bin/php", "-d", "xdebug.mode=debug,develop", "-d", "xdebug.client_port=9003", "-d", "xdebug.log=" + dir.resolve("x.log"),
                                        "-S", "localhost:" + port, "-t", dir.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // As a user types into the dialog: the folder of the validation script, a tab, its URL; then presses Validate.
    DialogWrapper.typedByUser = dir + "\thttp://localhost:" + port + "/";
    try {
      // Gives the server time to start listening before the action sends its request.
      Thread.sleep(500);
      String printed = RunHostTest.printed(() -> HostAction.perform("PhpValidateWebServerAction", index.toString(), null, getClass().getClassLoader()));
      // A PHP without Xdebug 3 skips the rest rather than failing it.
      assumeTrue(printed.contains("Debugger extension is loaded: Xdebug 3"), "no Xdebug 3: " + printed);
      assertTrue(printed.contains("Web Server: Debugger port is 9003"), printed);
      assertTrue(printed.contains("Web Server: Log is written to '" + dir.resolve("x.log") + "'"), printed);
      // Xdebug 3's defaults: each text is true of the value read.
      assertTrue(printed.contains("Start With Request is set to 'default'\n  When the debugger starts: yes on every request; trigger only"), printed);
      // A mode list holding debug must count as valid and enabled.
      assertTrue(!printed.contains("invalid value") && !printed.contains("not enabled"), printed); // a mode list with debug
      // Guards against messages with unfilled placeholders or a null value pasted into them.
      assertTrue(!printed.contains("null") && !printed.contains("{0}"), printed);
    }
    finally {
      DialogWrapper.typedByUser = null;
      server.destroy();
    }
  }

  @Test
  void validateReachesAUrlTypedWithAPortButNoScheme(@TempDir Path dir) throws Exception {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/php")), "no PHP");
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Path index = Files.writeString(dir.resolve("index.php"), "<?php\necho 1;\n");
    Process server = new ProcessBuilder("/usr/bin/php", "-S", "localhost:" + port, "-t", dir.toString())
      .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // The URL has a port but no scheme; the action has to add one before the request can reach the
    // server.
    DialogWrapper.typedByUser = dir + "\tlocalhost:" + port + "/";
    try {
      Thread.sleep(500);
      String printed = RunHostTest.printed(() -> HostAction.perform("PhpValidateWebServerAction", index.toString(), null, getClass().getClassLoader()));
      // The URL gets its scheme, so the validation script's answer is read.
      assertTrue(printed.toLowerCase().contains("debugger extension is loaded"), printed);
    }
    finally {
      DialogWrapper.typedByUser = null;
      server.destroy();
    }
  }

  @Test
  void validateReadsTheModeXdebugRunsInOffOrFromTheEnvironment(@TempDir Path dir) throws Exception {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/php")), "no PHP");
    Path index = Files.writeString(dir.resolve("index.php"), "<?php\necho 1;\n");
    // Two passes over the same ini mode "off". With no XDEBUG_MODE, remote debugging must be
    // reported as not enabled; with XDEBUG_MODE=debug the environment wins and it must not be.
    for (String mode : new String[]{null, "debug"}) { // the environment's XDEBUG_MODE overrides the ini's off
      int port;
      try (ServerSocket free = new ServerSocket(0)) {
        port = free.getLocalPort();
      }
      ProcessBuilder builder = new ProcessBuilder("/usr/bin/php", "-d", "xdebug.mode=off", "-S", "localhost:" + port, "-t", dir.toString());
      // Removes any XDEBUG_MODE inherited from the test's own environment, so the null pass really
      // has none set.
      builder.environment().remove("XDEBUG_MODE");
      if (mode != null) builder.environment().put("XDEBUG_MODE", mode);
      Process server = builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      DialogWrapper.typedByUser = dir + "\thttp://localhost:" + port + "/";
      try {
        Thread.sleep(500);
        String printed = RunHostTest.printed(() -> HostAction.perform("PhpValidateWebServerAction", index.toString(), null, getClass().getClassLoader()));
        assumeTrue(printed.contains("Debugger extension is loaded: Xdebug 3"), "no Xdebug 3: " + printed);
        // The "not enabled" message must appear exactly when mode is null, which covers both
        // passes with one assertion.
        assertTrue(!printed.contains("invalid value") && printed.contains("Remote debugging is not enabled") == (mode == null), printed);
      }
      finally {
        DialogWrapper.typedByUser = null;
        server.destroy();
      }
    }
  }
}
