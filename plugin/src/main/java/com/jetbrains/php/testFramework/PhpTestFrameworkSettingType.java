/*
 * Describes one kind of test framework settings. It supplies a display name, an optional
 * configuration form for given settings, and creation of a new instance that can consult the
 * settings already present. Subclasses can also reuse a helper that seeds new settings from a
 * local settings object.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkSettingType<S extends PhpTestFrameworkSettings> {
  @NotNull
  public abstract String getPresentableName();

  @Nullable
  public abstract PhpTestFrameworkConfigurableForm createConfigurationForm(@NotNull Project project, @NotNull PhpTestFrameworkSettings settings);

  public abstract S createNewInstance(@NotNull Project project, @NotNull List<PhpTestFrameworkSettings> existingSettings);

  /**
   * Each local path goes through preparePath. A null or empty result keeps the target's current
   * value, so it is not overwritten with nothing. The use-configuration-file flag is always copied
   * as is.
   */
  protected void fillSettingsByDefaultValue(@NotNull PhpTestFrameworkSettings local, @NotNull S settings, @NotNull NullableFunction<String, String> preparePath) {
    String remotepath = preparePath.fun(local.getExecutablePath());
    if (StringUtil.isNotEmpty(remotepath)) {
      settings.setExecutablePath(remotepath);
    }
    String remoteConfigurationFile = preparePath.fun(local.getConfigurationFilePath());
    if (StringUtil.isNotEmpty(remoteConfigurationFile)) {
      settings.setConfigurationFilePath(remoteConfigurationFile);
    }
    settings.setUseConfigurationFile(local.isUseConfigurationFile());
  }
}
