/*
 * Checks the PHP script run configuration from its descriptor entry to its command line. The
 * registered type class is loaded by name, its first factory makes a template, and
 * checkConfiguration demands first a script file and then an interpreter. With both present,
 * fillCommandSettings builds the command: the interpreter, the script path and then the split
 * arguments, run in the project folder.
 */
package com.jetbrains.php.run.script;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.run.LocalPhp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PhpScriptRunConfigurationTest {
  @Test
  void theRegisteredTypeMakesAConfigurationThatChecksItsScriptAndInterpreterAndRunsTheScriptWithItsArguments(@TempDir Path dir)
    throws Exception {
    HostProject project = new HostProject(dir);
    ClassLoader loader = getClass().getClassLoader();
    // Throws NoSuchElementException if no configurationType entry names the script type.
    String typeClass = ExampleHost.descriptorEntries(loader, "configurationType").stream()
      .map(e -> e.getAttribute("implementation")).filter(PhpScriptRunConfigurationType.class.getName()::equals).findFirst().orElseThrow();
    ConfigurationType type = ConfigurationTypeUtil.findConfigurationType(Class.forName(typeClass).asSubclass(ConfigurationType.class));
    PhpScriptRunConfiguration configuration =
      (PhpScriptRunConfiguration)type.getConfigurationFactories()[0].createTemplateConfiguration(project);

    assertEquals("file is not specified or invalid", assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
    Path script = Files.writeString(dir.resolve("hello.php"), "<?php echo $argv[1];");
    configuration.getSettings().setPath(script.toString());
    // Quotes group words into one argument and are then dropped, so this string gives the two
    // arguments one and two words.
    configuration.getSettings().setScriptParameters("one \"two words\"");
    // The script is found now; the project has no PHP interpreter yet.
    assertTrue(assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage()
                 .startsWith("Interpreter is not specified or invalid"));

    Path php = LocalPhp.install(project, dir);
    configuration.checkConfiguration();

    PhpCommandSettings command = PhpCommandSettingsBuilder.create(project, false);
    configuration.fillCommandSettings(Map.of(), command);
    GeneralCommandLine commandLine = command.createGeneralCommandLine();
    assertEquals(php.toString(), commandLine.getExePath());
    // The script path comes first, followed by the arguments split from the parameters string.
    assertEquals(List.of(script.toString(), "one", "two words"), commandLine.getParametersList().getList());
    // The working directory is the folder that holds the script, which is also the project folder.
    assertEquals(dir.toFile(), commandLine.getWorkDirectory());
    // The suggested name is the script's file name.
    assertEquals("hello.php", configuration.suggestedName());
  }
}
