/*
 * Runs PhpSpec and Behat through HostRun from a file position and checks the printed output. The
 * settings helper writes the interpreter, workspace and test framework files, plus a vendor/bin
 * script that requires a file which never exists. Each run therefore stops inside PHP, and the
 * output shows which script was started. The third test swaps in a Docker interpreter.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.ide.plugins.HostRun;
import com.jetbrains.php.run.RunHostTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** PhpSpec and Behat runs through their helper scripts; the tools themselves are not installed, so the vendor/bin
 * script that the settings name is one whose package is gone, and the run ends with PHP's error from it. The host opens
 * the folder of the file as the project. */
class TestToolScriptsHostTest {
  /** The project's settings as the PHP and test framework screens write them: the interpreter, the tool's executable. */
  private static void settings(Path dir, String tool, String executable) throws Exception {
    // Every test skips rather than fails when /usr/bin/php is not executable.
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/php")), "no PHP CLI");
    Files.createDirectories(dir.resolve(".idea"));
    // The interpreter is named PHP with home /usr/bin, and the workspace file below selects it by
    // that name.
    Files.writeString(dir.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpInterpreters\"><interpreters>" +
                                                    "<interpreter id=\"php\" name=\"PHP\" home=\"/usr/bin\" /></interpreters></component></project>");
    Files.writeString(dir.resolve(".idea/workspace.xml"),
                      "<project version=\"4\"><component name=\"PhpWorkspaceProjectConfiguration\" interpreter_name=\"PHP\" /></project>");
    // The executable path is stored relative to $PROJECT_DIR$, so it resolves inside the temporary
    // folder.
    Files.writeString(dir.resolve(".idea/php-test-framework.xml"), "<project version=\"4\"><component name=\"PhpTestFrameworkSettings\">" +
                                                                   "<test_tools><tool tool_name=\"" + tool + "\"><settings><configurations>" +
                                                                   "<local_configuration executable_path=\"$PROJECT_DIR$/" + executable + "\" />" +
                                                                   "</configurations></settings></tool></test_tools></component></project>");
    Files.createDirectories(dir.resolve(executable).getParent());
    // The script requires ../missing/ followed by the tool name, which is never created, so PHP
    // stops with a failed require.
    Files.writeString(dir.resolve(executable), "<?php\nrequire __DIR__ . '/../missing/" + tool + "';\n");
  }

  @Test
  void runsAPhpSpecExampleThroughItsHelperScript(@TempDir Path dir) throws Exception {
    settings(dir, "PhpSpec", "vendor/bin/phpspec");
    Path spec = Files.writeString(dir.resolve("CalculatorSpec.php"),
                                  "<?php\nnamespace spec;\n\nclass CalculatorSpec {\n  function it_adds() {}\n}\n");
    // The :5 suffix points at the fifth line of the spec, function it_adds(), so the run targets
    // that one example.
    String printed = RunHostTest.printed(() -> HostRun.run(spec + ":5", getClass().getClassLoader()));
    // The output starts with 255, PHP's exit status after a fatal error, followed by the run's
    // name and tool.
    assertTrue(printed.startsWith("255\nRun 'CalculatorSpec.php::it_adds' (PhpSpec)\n"), printed);
    // The folder is compared by its real path, since the temporary folder can sit behind a
    // symbolic link.
    assertTrue(printed.contains("Failed opening required '" + dir.toRealPath() + "/vendor/bin/../missing/PhpSpec'"), printed);
  }

  @Test
  void runsABehatScenarioThroughItsHelperScript(@TempDir Path dir) throws Exception {
    settings(dir, "Behat", "vendor/bin/behat");
    Path feature = Files.writeString(dir.resolve("apples.feature"),
                                     "Feature: Apples\n\n  Scenario: Eating one\n    Given I have 3 apples\n");
    // Position :3 is the Scenario line, so the run is named after the Eating one scenario.
    String printed = RunHostTest.printed(() -> HostRun.run(feature + ":3", getClass().getClassLoader()));
    assertTrue(printed.startsWith("255\nRun 'apples.feature::Eating one' (Behat)\n"), printed);
    // ide-behat.php in the output shows that the run went through the helper script.
    assertTrue(printed.contains("ide-behat.php") && printed.contains("/vendor/bin/../missing/Behat'"), printed);
  }

  @Test
  void aPhpSpecRunOnADockerInterpreterRunsTheHelperScriptOfTheInterpretersHelpersFolder(@TempDir Path dir) throws Exception {
    settings(dir, "PhpSpec", "vendor/bin/phpspec");
    // As the settings store them: the Docker account in the IDE's settings, the interpreter with its image and helpers folder.
    Files.writeString(Files.createDirectories(dir.resolve("config/options")).resolve("remote-servers.xml"), "<application><component " +
      "name=\"RemoteServers\"><remote-server name=\"Docker\" type=\"docker\"><configuration/></remote-server></component></application>");
    Files.writeString(dir.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpInterpreters\"><interpreters><interpreter " +
      "id=\"d\" name=\"PHP\" home=\"docker://php:8.2-cli/usr/local/bin/php\"><remote_data DOCKER_ACCOUNT_NAME=\"Docker\" DOCKER_IMAGE_NAME=" +
      "\"php:8.2-cli\" HELPERS_PATH=\"/opt/.phpstorm_helpers\"/></interpreter></interpreters></component></project>");
    // The local entry is kept, and an entry is added for interpreter id d with an executable under
    // /opt/project.
    Files.writeString(dir.resolve(".idea/php-test-framework.xml"), Files.readString(dir.resolve(".idea/php-test-framework.xml"))
      .replace("</configurations>", "<configuration_by_sdk interpreter_id=\"d\" executable_path=\"/opt/project/vendor/bin/phpspec\" /></configurations>"));
    Path spec = Files.writeString(dir.resolve("CalculatorSpec.php"), "<?php\nnamespace spec;\n\nclass CalculatorSpec {\n  function it_adds() {}\n}\n");
    // Points the IDE configuration folder at config, where remote-servers.xml was written, so the
    // Docker account can be found.
    System.setProperty("idea.config.path", dir.resolve("config").toString());
    try {
      String printed = RunHostTest.printed(() -> HostRun.run(spec + ":5", getClass().getClassLoader()));
      // The command names the image, then phpspec.php from /opt/.phpstorm_helpers, the
      // interpreter's HELPERS_PATH, and then run.
      assertTrue(printed.contains(" php:8.2-cli /opt/.phpstorm_helpers/phpspec.php run "), printed);
    }
    finally {
      // Cleared in finally so that later tests in the same JVM do not read this folder.
      System.clearProperty("idea.config.path");
    }
  }
}
