/*
 * Builds local PHPUnit run configurations from the first factory of the registered type in a
 * temporary project. It checks validation, the command line, and how the configuration-file
 * settings behave during command creation. The runner script path comes from the
 * phpunit.script.path system property, which each test sets and clears in finally so it cannot
 * leak into later tests in the same JVM. LocalPhp.install gives the project an interpreter in the
 * temporary directory.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.jetbrains.php.run.LocalPhp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PhpUnitLocalRunConfigurationTest {
  @Test
  void aDirectoryRunNeedsAnInterpreterAndTheDirectoryAndPassesItToTheRunnerScript(@TempDir Path dir) throws Exception {
    // The type must be declared in the plugin descriptor as a configurationType whose
    // implementation is this class.
    assertTrue(ExampleHost.descriptorEntries(getClass().getClassLoader(), "configurationType").stream()
                 .anyMatch(e -> e.getAttribute("implementation").equals(PhpUnitLocalRunConfigurationType.class.getName())));
    HostProject project = new HostProject(dir);
    PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration)ConfigurationTypeUtil
      .findConfigurationType(PhpUnitLocalRunConfigurationType.class).getConfigurationFactories()[0].createTemplateConfiguration(project);

    // With nothing set, the interpreter is checked first.
    assertEquals("Interpreter is not specified or invalid",
                 assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
    // The returned path is the interpreter executable, which is expected later as the command's
    // exe path.
    Path php = LocalPhp.install(project, dir);
    // Once an interpreter is in place, the missing directory becomes the reported problem.
    assertEquals("Directory is not specified or invalid",
                 assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
    Path tests = Files.createDirectories(dir.resolve("tests"));
    configuration.getSettings().getTestRunnerSettings().setDirectoryPath(tests.toString());
    // An interpreter and an existing directory are enough, so no exception is thrown.
    configuration.checkConfiguration();

    // The runner script that the IDE ships is named by the property the code reads for it.
    Path runner = Files.writeString(dir.resolve("phpunit-runner.php"), "");
    System.setProperty("phpunit.script.path", runner.toString());
    try {
      // Creating the command reads the property set above.
      GeneralCommandLine commandLine = configuration.createCommand((String)null, Map.of(), false).createGeneralCommandLine();
      assertEquals(php.toString(), commandLine.getExePath());
      // No configuration file is set up, so PHPUnit is told not to look for one.
      assertEquals(List.of(runner.toString(), "--no-configuration", tests.toString()), commandLine.getParametersList().getList());
    }
    finally {
      // The property is cleared even when an assert fails.
      System.clearProperty("phpunit.script.path");
    }
  }

  @Test
  void aConfigurationFileLeftAfterTheAlternativeIsSwitchedOffDoesNotMoveTheWorkingDirectory(@TempDir Path dir) throws Exception {
    HostProject project = new HostProject(dir);
    PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration)ConfigurationTypeUtil
      .findConfigurationType(PhpUnitLocalRunConfigurationType.class).getConfigurationFactories()[0].createTemplateConfiguration(project);
    LocalPhp.install(project, dir);
    Path tests = Files.createDirectories(dir.resolve("tests"));
    PhpUnitTestRunnerSettings settings = configuration.getSettings().getTestRunnerSettings();
    settings.setDirectoryPath(tests.toString());
    // A configuration path is left in a separate directory while the alternative file is switched
    // off.
    settings.setConfigurationFilePath(Files.createDirectories(dir.resolve("other")).resolve("phpunit.xml").toString());
    settings.setUseAlternativeConfigurationFile(false);

    Path runner = Files.writeString(dir.resolve("phpunit-runner.php"), "");
    System.setProperty("phpunit.script.path", runner.toString());
    try {
      GeneralCommandLine commandLine = configuration.createCommand((String)null, Map.of(), false).createGeneralCommandLine();
      // The working directory stays at the tests directory, not at the other directory that holds
      // the leftover configuration path.
      assertEquals(tests.toFile(), commandLine.getWorkDirectory());
    }
    finally {
      System.clearProperty("phpunit.script.path");
    }
  }

  @Test
  void aRunWithTheDefaultConfigurationFileKeepsTheSavedAlternativePath(@TempDir Path dir) throws Exception {
    HostProject project = new HostProject(dir);
    PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration)ConfigurationTypeUtil
      .findConfigurationType(PhpUnitLocalRunConfigurationType.class).getConfigurationFactories()[0].createTemplateConfiguration(project);
    LocalPhp.install(project, dir);
    PhpUnitSettings local = PhpUnitSettingsManager.getInstance(project).getLocalSettings();
    // The project-level local settings name an existing phpunit.xml, so the run uses that default
    // file.
    local.setUseConfigurationFile(true);
    local.setConfigurationFilePath(Files.writeString(dir.resolve("phpunit.xml"), "<phpunit/>").toString());
    PhpUnitTestRunnerSettings settings = configuration.getSettings().getTestRunnerSettings();
    settings.setDirectoryPath(Files.createDirectories(dir.resolve("tests")).toString());
    // other.xml is never created; only the saved string matters.
    String alternative = dir.resolve("other.xml").toString();
    settings.setConfigurationFilePath(alternative);
    settings.setUseAlternativeConfigurationFile(false);

    System.setProperty("phpunit.script.path", Files.writeString(dir.resolve("phpunit-runner.php"), "").toString());
    try {
      configuration.createCommand((String)null, Map.of(), false);
      // Command creation leaves the saved alternative path as it was.
      assertEquals(alternative, settings.getConfigurationFilePath());
    }
    finally {
      System.clearProperty("phpunit.script.path");
    }
  }
}
