/*
 * Checks that the Codeception producer builds a method-scoped run configuration from the caret in
 * a Cest test method, but only once a Codeception framework configuration exists for the project.
 * The test writes a Cest class under tests/acceptance and opens it through a project on the
 * temporary folder. It calls the producer's setup through a reflective helper, first without and
 * then with framework settings, on the same template configuration. After success it reads the
 * scope, method name and file path from the configuration's runner settings.
 */
package com.jetbrains.php.codeception.run;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.codeception.CodeceptionFrameworkType;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationIml;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationSettings;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** From the caret in a Cest's test method the producer makes a configuration that runs that method, once Codeception is set up. */
class CodeceptionRunConfigurationProducerTest {
  /**
   * Calls the producer's setupConfigurationFromContext by reflection with a ConfigurationContext
   * built around the element and returns whether the producer accepted the context.
   */
  static boolean setUp(RunConfigurationProducer<?> producer, RunConfiguration configuration, PsiElement at) throws Exception {
    // What the IDE calls when it offers to run the code at the caret.
    Method setup = RunConfigurationProducer.class.getDeclaredMethod("setupConfigurationFromContext", RunConfiguration.class,
                                                                    ConfigurationContext.class, Ref.class);
    // The method is not public, so access must be opened before invoke or it throws.
    setup.setAccessible(true);
    // A fresh Ref is passed as the source-element holder; the test never reads what the producer
    // may store in it.
    return (Boolean)setup.invoke(producer, configuration, new ConfigurationContext(at), new Ref<PsiElement>());
  }

  @Test
  void makesAMethodConfigurationForACestMethod(@TempDir Path dir) throws Exception {
    String text = "<?php\nclass LoginCest {\n  public function tryToLogin($I) {}\n}\n";
    Path path = Files.writeString(Files.createDirectories(dir.resolve("tests/acceptance")).resolve("LoginCest.php"), text);
    HostProject project = new HostProject(dir);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
    // The caret element is the method-name identifier inside the declaration of tryToLogin.
    PsiElement at = file.findElementAt(text.indexOf("tryToLogin"));
    CodeceptionRunConfigurationProducer producer = new CodeceptionRunConfigurationProducer();
    RunConfiguration configuration = producer.getConfigurationFactory().createTemplateConfiguration(project);
    assertFalse(setUp(producer, configuration, at), "no configuration while Codeception is not set up");

    // A local framework configuration with an executable path, registered for the Codeception type
    // in the project's settings manager, is what lets the second setUp call succeed on the same
    // configuration object.
    PhpTestFrameworkConfiguration local = new PhpTestFrameworkConfigurationIml(CodeceptionFrameworkType.getInstance());
    local.setExecutablePath("/usr/local/bin/codecept");
    PhpTestFrameworkSettingsManager.getInstance(project).setConfigurations(CodeceptionFrameworkType.getInstance(), List.of(local));
    assertTrue(setUp(producer, configuration, at));
    // The runner settings are two steps away: the configuration's settings, cast to the test-run
    // settings type, and then their runner settings.
    PhpTestRunnerSettings settings = ((PhpTestRunConfigurationSettings)((CodeceptionRunConfiguration)configuration).getSettings()).getRunnerSettings();
    assertEquals(PhpTestRunnerSettings.Scope.Method, settings.getScope());
    assertEquals("tryToLogin", settings.getMethodName());
    // The expected path is the platform path string as written, without the slash conversion used
    // for the lookup above.
    assertEquals(path.toString(), settings.getFilePath());
  }
}
