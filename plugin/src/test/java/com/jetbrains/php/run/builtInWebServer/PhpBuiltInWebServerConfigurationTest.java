/*
 * Checks the PHP built-in web server run configuration: the plugin descriptor registers its type,
 * the type's first factory makes a template for a host project, and checkConfiguration rejects a
 * missing document root, a router script that is switched on but not set, and a port past 65535.
 * Once the settings are valid, the command line it builds is compared with the interpreter that
 * LocalPhp.install put in the project.
 */
package com.jetbrains.php.run.builtInWebServer;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.run.LocalPhp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PhpBuiltInWebServerConfigurationTest {
  @Test
  void theRegisteredTypeMakesAServerConfigurationThatNeedsADocumentRootAndServesItOnHostAndPort(@TempDir Path dir) throws Exception {
    // The type must be listed as an implementation under the configurationType extension point,
    // not only exist as a class.
    assertTrue(ExampleHost.descriptorEntries(getClass().getClassLoader(), "configurationType").stream()
                 .anyMatch(e -> e.getAttribute("implementation").equals(PhpBuiltInWebServerConfigurationType.class.getName())));
    HostProject project = new HostProject(dir);
    PhpBuiltInWebServerConfiguration configuration = (PhpBuiltInWebServerConfiguration)ConfigurationTypeUtil
      .findConfigurationType(PhpBuiltInWebServerConfigurationType.class).getConfigurationFactories()[0].createTemplateConfiguration(project);
    Path php = LocalPhp.install(project, dir);

    // This check runs before any setting is made, so on a fresh template the document root is the
    // first thing that fails.
    assertEquals("document root is not specified or invalid",
                 assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
    Path web = Files.createDirectories(dir.resolve("web"));
    configuration.getSettings().setDocumentRoot(web.toString());
    configuration.getSettings().setPort(8080);
    configuration.getSettings().setUseRouterScript(true);
    // With the document root and port set, turning the router script on without naming one is
    // enough to fail the check.
    assertEquals("router script is not specified or invalid",
                 assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
    configuration.getSettings().setUseRouterScript(false);
    configuration.checkConfiguration();

    GeneralCommandLine commandLine = configuration.createCommandLineCommand(Map.of()).createGeneralCommandLine();
    assertEquals(php.toString(), commandLine.getExePath());
    // These are the PHP CLI's server flags: -S takes host:port, here localhost with the port set
    // above, and -t takes the document root.
    assertEquals(List.of("-S", "localhost:8080", "-t", web.toString()), commandLine.getParametersList().getList());
  }

  @Test
  void anInterpreterNewerThanPhp54PassesAndAPortAbove65535IsFlagged(@TempDir Path dir) throws Exception {
    HostProject project = new HostProject(dir);
    PhpBuiltInWebServerConfiguration configuration = (PhpBuiltInWebServerConfiguration)ConfigurationTypeUtil
      .findConfigurationType(PhpBuiltInWebServerConfigurationType.class).getConfigurationFactories()[0].createTemplateConfiguration(project);
    LocalPhp.install(project, dir);
    PhpInfo info = new PhpInfo();
    info.setVersion("8.2.7");
    // PHP info reporting version 8.2.7 is cached under the key "PHP in " followed by the folder,
    // and the check then passes with that folder as document root.
    PhpInterpretersPhpInfoCacheImpl.getInstance(project).setPhpInfo("PHP in " + dir, info);
    configuration.getSettings().setDocumentRoot(dir.toString());
    configuration.checkConfiguration();
    // 70000 is above 65535, the highest TCP port, so the port check fails.
    configuration.getSettings().setPort(70000);
    assertEquals("port is not specified or invalid",
                 assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
  }
}
