package com.jetbrains.php.debug;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostDebug;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpConfigurationOptionData;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.RunHostTest;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class DebugHostTest {
  @Test
  void debugStopsAtTheLineBreakpointAndPrintsTheFramesAndVariables() throws Exception {
    assumeTrue(Files.exists(Path.of("/etc/php/8.2/mods-available/xdebug.ini")), "no Xdebug");
    Path file = Files.writeString(RunHostTest.projectFolder().resolve("d.php"),
                                  "<?php\nfunction twice($n) {\n  $r = $n * 2;\n  return $r;\n}\necho twice(21), \"\\n\";\n");
    RunHostTest.useProjectInterpreter(file);
    // As a user sets up Xdebug 3 on the interpreter: its options, with the client port of the project's debug settings.
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(ExampleHost.project()).getInterpreter();
    interpreter.setDebuggerId(PhpDebugUtil.XDEBUG_DEBUGGER_ID);
    int port = PhpProjectDebugConfiguration.getInstance(ExampleHost.project()).getState().getXDebugDebugPort();
    interpreter.setConfigurationOptions(List.of(new PhpConfigurationOptionData("xdebug.mode", "debug"),
                                                new PhpConfigurationOptionData("xdebug.start_with_request", "yes"),
                                                new PhpConfigurationOptionData("xdebug.client_port", String.valueOf(port))));
    String printed = RunHostTest.printed(() -> HostDebug.debug(file.toString(), 4, getClass().getClassLoader()));
    assertTrue(printed.contains("Stopped at " + file.toAbsolutePath() + ":4\n  frame " + file.toAbsolutePath() + ":4\n  frame " +
                                file.toAbsolutePath() + ":6\n"), printed);
    assertTrue(printed.contains("  $n = {int} 21\n  $r = {int} 42\n"), printed);
    assertTrue(printed.endsWith("42\n\nProcess finished with exit code 0\n"), printed);
  }
}
