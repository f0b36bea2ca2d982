/*
 * Tests the Zend Framework 1 tool import. Zend1Manifest builds console commands from the lines of
 * the tool's manifest output, and Zend1HelpParser runs the tool's help to add default values and
 * help text to those commands. Zend1Command.getFrameworkCommand then turns one of them into the
 * generic FrameworkCommand. The second test writes a shell script that answers like the tool, so
 * it needs sh and an executable bit and is disabled on Windows.
 */
package com.jetbrains.php.framework.generators.zendtool.first;

import com.intellij.execution.ExecutionException;
import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkDescription;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class Zend1ToolTest {
  private static final FrameworkDescription ZEND = new FrameworkDescription("Zend", "/opt/zf.sh", "zf", "", true, "com.zend.framework", null);

  @Test
  void manifestParsesIntoCommands() {
    Zend1Manifest manifest = new Zend1Manifest();
    // The first lines give the console names of actions, providers and a specialty. Lines after
    // the actionableMethodLongParams marker give parameter names for one action, provider and
    // specialty. A "_Global" specialty adds no suffix, and "empty array" means no parameters. The
    // short-parameter line adds nothing to the result: "create project path name " holds long
    // names only, each followed by a space.
    for (String line : List.of(
      "    type=Tool, clientName=console, actionName=Create : create",
      "    type=Tool, clientName=console, actionName=Show : show",
      "    type=Tool, clientName=console, providerName=Project : project",
      "    type=Tool, clientName=console, providerName=Controller : controller",
      "    type=Tool, clientName=console, providerName=Version : version",
      "    type=Tool, clientName=console, providerName=Controller, specialtyName=Index : index",
      "actionableMethodLongParams",
      "    type=Tool, clientName=console, actionName=Create, providerName=Project, specialtyName=_Global : path=path, name=name",
      "    type=Tool, clientName=console, actionName=Create, providerName=Controller, specialtyName=Index : name=name",
      "    type=Tool, clientName=console, actionName=Show, providerName=Version, specialtyName=_Global : empty array",
      "actionableMethodShortParams",
      "    type=Tool, clientName=console, actionName=Create, providerName=Project, specialtyName=_Global : p=p")) {
      manifest.parseString(line);
    }
    Set<String> commands = manifest.getConsoleCommandData().stream().map(Zend1Command::toString).collect(Collectors.toSet());
    assertEquals(Set.of("create project path name ", "create controller.index name ", "show version"), commands);
  }

  @Test
  @DisabledOnOs(OS.WINDOWS)
  void helpFillsDefaultsAndHelpAndFailsOnAMissingCommand(@TempDir Path dir) throws Exception {
    // The script prints the general usage for --help and the controller specialty usage for
    // "create controller.?", and prints nothing for any other call. script writes it as zf.sh and
    // marks it executable.
    String zf = script(dir, """
      #!/bin/sh
      if [ "$1" = "--help" ]; then
        echo "Zend Framework Command Line Console Tool"
        echo "    zf create project path[=.] name-of-profile"
        echo "    zf show version"
      elif [ "$1" = "create" ] && [ "$2" = "controller.?" ]; then
        echo "    zf create controller.index name[=Index]"
      fi
      """);
    Zend1Command project = new Zend1Command("create", "project", null, List.of(new FrameworkCommand.Parameter("path")));
    Zend1Command controller = new Zend1Command("create", "controller", "index", List.of(new FrameworkCommand.Parameter("name")));
    Zend1Command version = new Zend1Command("show", "version", null, List.of());
    // The three commands start with no defaults or help, so everything asserted below comes from
    // the script's output.
    Zend1HelpParser.fillWithDefaultValueAndHelp(List.of(project, controller, version), zf, null, ZEND, () -> false);

    // "path[=.]" yields the default ".". The help text is the usage line without its indentation
    // and the leading "zf ". The controller's "Index" appears only in the "create controller.?"
    // output, so the parser must make that second call.
    assertEquals(".", project.getParameters().get(0).getDefaultValue());
    assertEquals("create project path[=.] name-of-profile", project.getHelp());
    assertEquals("Index", controller.getParameters().get(0).getDefaultValue());
    FrameworkCommand command = Zend1Command.getFrameworkCommand(project, ZEND);
    // The aliased text is the alias plus the command text with its trailing space. The only
    // parameter, path, has a default, so the command can run with no parameters.
    assertEquals("zf create project ", command.getAliasedBasicText());
    assertTrue(command.canBeUsedWithoutParameters());

    Zend1Command unknown = new Zend1Command("delete", "project", null, List.of(new FrameworkCommand.Parameter("path")));
    // "delete project" appears in no help output, so filling fails with ExecutionException rather
    // than leaving the command unfilled.
    assertThrows(ExecutionException.class, () -> Zend1HelpParser.fillWithDefaultValueAndHelp(List.of(unknown), zf, null, ZEND, () -> false));
  }

  private static String script(Path dir, String text) throws IOException {
    Path file = dir.resolve("zf.sh");
    Files.writeString(file, text);
    assertTrue(file.toFile().setExecutable(true));
    return file.toString();
  }
}
