/*
 * Supplies PHPUnit specifics to the shared Composer test-framework config: the package name,
 * autoload.php as the path to look up, phpunit.xml as the default config name and the local run
 * configuration type. updateSettings fills in a custom loader path for the interpreter's settings
 * from the Composer vendor directory, but only when none is set yet.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.PhpTestFrameworkComposerConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitComposerConfig extends PhpTestFrameworkComposerConfig {
  private static final String PACKAGE = "phpunit/phpunit";
  private static final String RELATIVE_PATH = "autoload.php";

  public PhpUnitComposerConfig() {
    super(PhpUnitFrameworkType.getInstance(), PACKAGE, RELATIVE_PATH);
  }

  @NotNull
  @Override
  protected String getDefaultConfigName() {
    return "phpunit.xml";
  }

  @NotNull
  @Override
  protected ConfigurationType getConfigurationType() {
    return PhpUnitLocalRunConfigurationType.getInstance();
  }

  @Override
  protected void updateSettings(@NotNull Project project,
                                @NotNull String version,
                                @Nullable PhpInterpreter interpreter) {

    PhpUnitSettings settings = PhpUnitSettingsManager.getInstance(project).getSettingsByInterpreter(interpreter);

    // Settings that already have a custom loader path are left untouched; only missing settings or
    // an empty path get filled in.
    if (settings == null || StringUtil.isEmpty(settings.getCustomLoaderPath())) {
      String autoloader = findFromComposerVendor(project, RELATIVE_PATH);

      // When no autoloader is found under the Composer vendor directory, no settings are created.
      if (StringUtil.isEmpty(autoloader)) {
        return;
      }

      PhpUnitSettings newSettings = PhpUnitSettingsManager.getInstance(project).getOrCreateByInterpreter(interpreter);
      // Remote interpreters get the path as found; for local ones it is converted to the system's
      // separator style.
      newSettings.setCustomLoaderPath(interpreter != null && interpreter.isRemote() ? autoloader : PathUtil.toSystemDependentName(autoloader));

      // Notification happens only when the settings already use the custom loader method.
      if (newSettings.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER) {
        notify(project, newSettings);
      }
    }
  }
}
