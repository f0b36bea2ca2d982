package com.jetbrains.php.debug;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostDebug;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpConfigurationOptionData;
import com.jetbrains.php.run.RunHostTest;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class DebugHostTest {
  @Test
  void debugsAScriptToItsLineBreakpointWithFramesAndVariablesThenItsOutput() throws Exception {
    assumeTrue(new ProcessBuilder("php", "-m").start().inputReader().lines().anyMatch("Xdebug"::equals), "no Xdebug");
    Path dir = RunHostTest.projectFolder();
    Path file = Files.writeString(dir.resolve("twice.php"), "<?php\nfunction twice($n) {\n  $r = $n * 2;\n  return $r;\n}\necho twice(21), \"\\n\";\n");
    RunHostTest.useProjectInterpreter(file);
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    PhpProjectDebugConfiguration.getInstance(ExampleHost.project()).getState().setXDebugDebugPort(port);
    PhpProjectConfigurationFacade.getInstance(ExampleHost.project()).getInterpreter().setConfigurationOptions(List.of(
      new PhpConfigurationOptionData("xdebug.mode", "debug"), new PhpConfigurationOptionData("xdebug.start_with_request", "yes"),
      new PhpConfigurationOptionData("xdebug.client_port", String.valueOf(port))));
    String printed = RunHostTest.printed(() -> HostDebug.debug(file.toString(), 4, getClass().getClassLoader()));
    String path = file.toAbsolutePath().normalize().toString();
    assertTrue(printed.contains("Stopped at " + path + ":4\n  frame " + path + ":4\n  frame " + path + ":6\n"), printed);
    assertTrue(printed.contains("  $r = {int} 42\n") && printed.endsWith("42\n\nProcess finished with exit code 0\n"), printed);
  }
}
