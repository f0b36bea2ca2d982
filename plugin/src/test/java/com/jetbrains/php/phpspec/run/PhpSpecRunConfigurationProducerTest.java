/*
 * Sets up a temporary project holding spec/App/CartSpec.php and one local phpspec configuration
 * with an executable path. The producer then fills two template configurations: one from a context
 * on the whole file and one from a context on an element inside the example's name. The runner
 * settings each one produces are read back for scope, file path and method name.
 */
package com.jetbrains.php.phpspec.run;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.phpspec.PhpSpecFrameworkType;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationIml;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationSettings;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** On a spec file the producer makes a configuration that runs the spec's file; on its example method, that example. */
class PhpSpecRunConfigurationProducerTest {
  @Test
  void makesFileAndMethodConfigurationsForASpec(@TempDir Path dir) throws Exception {
    // The namespace mirrors the spec/App directory; the doubled backslash in Java yields a single
    // one in PHP.
    String text = "<?php\nnamespace spec\\App;\nclass CartSpec {\n  function it_is_empty() {}\n}\n";
    Path path = Files.writeString(Files.createDirectories(dir.resolve("spec/App")).resolve("CartSpec.php"), text);
    HostProject project = new HostProject(dir);
    // Backslashes become slashes for the file-system lookup on Windows.
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
    PhpTestFrameworkConfiguration local = new PhpTestFrameworkConfigurationIml(PhpSpecFrameworkType.getInstance());
    local.setExecutablePath("/usr/local/bin/phpspec");
    // The local configuration is stored for the phpspec framework type before the producer runs.
    PhpTestFrameworkSettingsManager.getInstance(project).setConfigurations(PhpSpecFrameworkType.getInstance(), List.of(local));
    PhpSpecRunConfigurationProducer producer = new PhpSpecRunConfigurationProducer();

    PhpSpecRunConfiguration forFile = (PhpSpecRunConfiguration)producer.getConfigurationFactory().createTemplateConfiguration(project);
    // The Ref receives the source element, and a true result means the context was accepted.
    assertTrue(producer.setupConfigurationFromContext(forFile, new ConfigurationContext(file), new Ref<>()));
    PhpTestRunnerSettings settings = ((PhpTestRunConfigurationSettings)forFile.getSettings()).getRunnerSettings();
    assertEquals(PhpTestRunnerSettings.Scope.File, settings.getScope());
    // The file path is kept in native form, matching the unchanged path string.
    assertEquals(path.toString(), settings.getFilePath());

    PhpSpecRunConfiguration forMethod = (PhpSpecRunConfiguration)producer.getConfigurationFactory().createTemplateConfiguration(project);
    // The offset of "it_is_empty" in the text points into the method name, so the context is that
    // element rather than the whole file.
    assertTrue(producer.setupConfigurationFromContext(forMethod, new ConfigurationContext(file.findElementAt(text.indexOf("it_is_empty"))), new Ref<>()));
    settings = ((PhpTestRunConfigurationSettings)forMethod.getSettings()).getRunnerSettings();
    assertEquals(PhpTestRunnerSettings.Scope.Method, settings.getScope());
    assertEquals("it_is_empty", settings.getMethodName());
  }
}
