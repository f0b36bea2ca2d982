/*
 * Defines one kind of test framework configuration: its display name, an optional settings form,
 * and how new settings of type S are created. A helper copies a local configuration's executable
 * path, configuration file path and use-configuration-file flag into new settings, mapping each
 * path through a caller-supplied function first.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkConfigurationType<S extends PhpTestFrameworkConfiguration> {

  @NotNull
  public abstract String getPresentableName();

  @Nullable
  public abstract PhpTestFrameworkConfigurableForm createConfigurationForm(@NotNull Project project,
                                                                           @NotNull PhpTestFrameworkConfiguration settings);

  public abstract S createNewInstance(@NotNull Project project, @NotNull List<PhpTestFrameworkConfiguration> configurations);

  protected void fillSettingsByDefaultValue(@NotNull PhpTestFrameworkConfiguration local,
                                            @NotNull S settings,
                                            @NotNull NullableFunction<String, String> preparePath) {
    // A path mapped to null or empty is skipped, so the settings keep whatever value they already
    // had; for example, if preparePath returns "" here, setExecutablePath is never called.
    String remotepath = preparePath.fun(local.getExecutablePath());
    if (StringUtil.isNotEmpty(remotepath)) {
      settings.setExecutablePath(remotepath);
    }

    String remoteConfigurationFile = preparePath.fun(local.getConfigurationFilePath());
    if (StringUtil.isNotEmpty(remoteConfigurationFile)) {
      settings.setConfigurationFilePath(remoteConfigurationFile);
    }

    // Unlike the two paths, this flag is copied every time, with no check on its value.
    settings.setUseConfigurationFile(local.isUseConfigurationFile());
  }
}
