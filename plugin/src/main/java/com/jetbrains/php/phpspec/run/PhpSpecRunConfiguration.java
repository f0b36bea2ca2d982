/*
 * Run configuration for PhpSpec tests, built on the generic PHP test run configuration. It passes
 * the PhpSpec framework type, a shared validator and the PhpSpec handler to the base class, then
 * adjusts the settings editor, method-name completion and test console for PhpSpec.
 */
package com.jetbrains.php.phpspec.run;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.util.TextFieldCompletionProvider;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.phpspec.PhpSpecBundle;
import com.jetbrains.php.phpspec.PhpSpecFrameworkType;
import com.jetbrains.php.phpspec.PhpSpecUtil;
import com.jetbrains.php.testFramework.run.PhpDefaultTestRunnerSettingsValidator;
import com.jetbrains.php.testFramework.run.PhpTestRunConfiguration;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationEditor;
import com.jetbrains.php.testFramework.run.PhpTestRunnerConfigurationEditor;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;

import java.util.Collections;
import java.util.EnumMap;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public final class PhpSpecRunConfiguration extends PhpTestRunConfiguration {
  /**
   * One validator is shared by every instance: only PHP files are accepted, and a method name is
   * valid when any class in the chosen file declares a method with that name.
   */
  private static final PhpDefaultTestRunnerSettingsValidator VALIDATOR =
    new PhpDefaultTestRunnerSettingsValidator(Collections.singletonList(PhpFileType.INSTANCE),
                                              (file, name) -> ContainerUtil.exists(PhpPsiUtil.findAllClasses((PhpFile)file),
                                                                                   c -> c.findMethodByName(name) != null),
                                              true, true
    );

  public PhpSpecRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name, PhpSpecFrameworkType.getInstance(), VALIDATOR, PhpSpecRunConfigurationHandler.getInstance());
  }

  @Override
  public @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    // Only the Method scope gets a PhpSpec-specific label ("specification"); the other scopes keep
    // the names the base editor supplies.
    EnumMap<PhpTestRunnerSettings.Scope, @Nls String> names = new EnumMap<>(PhpTestRunnerSettings.Scope.class);
    names.put(PhpTestRunnerSettings.Scope.Method, PhpSpecBundle.message("specification"));
    PhpTestRunConfigurationEditor editor = getConfigurationEditor(names);
    editor.setRunnerOptionsDocumentation("https://www.phpspec.net/en/stable/cookbook/console.html");

    // The editor is wrapped by addExtensionEditor, so extension-provided editors appear alongside
    // the runner settings.
    return addExtensionEditor(editor);
  }

  @Override
  protected @NotNull TextFieldCompletionProvider createMethodFieldCompletionProvider(@NotNull PhpTestRunnerConfigurationEditor editor) {
    // Completion in the method field offers only methods that PhpSpecUtil accepts as spec test
    // methods, not every method in the file.
    return createMethodFileCompletionProvider(getProject(), editor, PhpSpecUtil::isSpecTestMethod);
  }

  @Override
  public @NotNull SMTRunnerConsoleProperties createTestConsoleProperties(@NotNull Executor executor) {
    return new PhpSpecRunnerConsoleProperties(this, getFrameworkName(), executor, false);
  }

  /**
   * The test process is started without a pseudo-terminal.
   */
  @Override
  protected boolean isPtyEnabled() {
    return false;
  }
}
