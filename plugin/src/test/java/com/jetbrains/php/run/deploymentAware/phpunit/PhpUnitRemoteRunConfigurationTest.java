/*
 * Checks that the PHPUnit remote run configuration type is registered in the plugin descriptor. A
 * template made by its first factory fails its check until a deployment server is named, and still
 * fails when the named server cannot be found.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PhpUnitRemoteRunConfigurationTest {
  @Test
  void aRemoteRunNeedsADeploymentServerThatExists(@TempDir Path dir) {
    assertTrue(ExampleHost.descriptorEntries(getClass().getClassLoader(), "configurationType").stream()
                 .anyMatch(e -> e.getAttribute("implementation").equals(PhpUnitRemoteRunConfigurationType.class.getName())));
    PhpUnitRemoteRunConfiguration configuration = (PhpUnitRemoteRunConfiguration)ConfigurationTypeUtil
      .findConfigurationType(PhpUnitRemoteRunConfigurationType.class).getConfigurationFactories()[0]
      .createTemplateConfiguration(new HostProject(dir));

    // A fresh template names no server, so the first failure carries the server.is.not.specified
    // text.
    assertEquals("server.is.not.specified", assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
    // A server known by name only is looked up by its id, which it lacks.
    configuration.getSettings().setServerName("staging");
    // The message now ends with the server name that was set.
    assertEquals("server.not.exists staging", assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
  }
}
