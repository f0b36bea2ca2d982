/*
 * Checks the validation of the PHP remote debug configuration. Once a server name is set, that
 * server must exist in the project settings and a session id must be given. Switching filtering
 * off lets even an unknown server name pass.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PhpRemoteDebugRunConfigurationTest {
  @Test
  void aConfigurationThatFiltersConnectionsNeedsAnExistingServerAndAnIdeKey(@TempDir Path dir) throws Exception {
    assertTrue(ExampleHost.descriptorEntries(getClass().getClassLoader(), "configurationType").stream()
                 .anyMatch(e -> e.getAttribute("implementation").equals(PhpRemoteDebugRunConfigurationType.class.getName())));
    HostProject project = new HostProject(dir);
    PhpRemoteDebugRunConfiguration configuration = (PhpRemoteDebugRunConfiguration)ConfigurationTypeUtil
      .findConfigurationType(PhpRemoteDebugRunConfigurationType.class).getConfigurationFactories()[0].createTemplateConfiguration(project);
    // Without a server name nothing is filtered, so there is nothing to check.
    configuration.checkConfiguration();

    // Naming a server that the project does not know makes the check fail, with that name in the
    // message.
    configuration.getSettings().setServerName("site");
    assertEquals("Server 'site' does not exist",
                 assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
    // Registering a server named site, on host site.test and port 80 with the Xdebug debugger,
    // clears the first error and exposes the next one.
    PhpProjectConfigurationFacade.getInstance(project).addServer(new PhpServer("site", "site.test", 80, "Xdebug", false), "site");
    assertEquals("The IDE key (session id) cannot be empty",
                 assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
    // PHPSTORM fills the IDE key, after which the check passes.
    configuration.getSettings().setSessionId("PHPSTORM");
    configuration.checkConfiguration();

    // With NOT_FILTER set the server name is no longer checked, so "gone", which was never added,
    // passes.
    configuration.getSettings().setFilterState(PhpRemoteDebugRunConfiguration.FilterConnections.NOT_FILTER);
    configuration.getSettings().setServerName("gone");
    configuration.checkConfiguration();
  }
}
