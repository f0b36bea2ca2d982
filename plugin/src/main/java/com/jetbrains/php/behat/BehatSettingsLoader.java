/*
 * Abstract factory for kinds of Behat settings. Each loader decides from an XML tag name whether
 * it can read an element, builds settings from that element, and supplies a form, a type label and
 * new instances. getInstances lazily creates the shared array, which here holds one
 * BehatByInterpreterLoader.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BehatSettingsLoader {
  private static BehatSettingsLoader[] LOADERS = null;

  @NotNull
  public static BehatSettingsLoader[] getInstances() {
    if (LOADERS == null) {
      // The array is built on the first call and reused on every later call.
      LOADERS = new BehatSettingsLoader[]{new BehatByInterpreterLoader()};
    }

    return LOADERS;
  }

  public abstract boolean canLoad(@NotNull String tag);

  @Nullable
  public abstract BehatSettings load(@NotNull Element element);

  @NotNull
  public abstract String getPresentableType();

  @Nullable
  public abstract BehatConfigurableForm createConfigurationForm(@NotNull Project project, @NotNull BehatSettings local);

  public abstract BehatSettings createNewInstance(@NotNull Project project, @NotNull List<BehatSettings> existingSettings);

  protected void fillSettingsByDefaultValue(@NotNull Project project,
                                            @NotNull BehatSettings settings,
                                            @NotNull NullableFunction<String, String> preparePath) {
    // If no local entry exists yet, asking the manager for local settings creates and stores one.
    BehatSettings localSettings = BehatSettingsManager.getInstance(project).getLocalSettings(project);
    String remotepath = preparePath.fun(localSettings.getBehatPath());
    // A mapped path overwrites the target only when it is non-empty, so a null or empty result
    // from preparePath keeps the target's current value. The use-configuration flag below is
    // copied unconditionally.
    if (StringUtil.isNotEmpty(remotepath)) {
      settings.setBehatPath(remotepath);
    }

    final String remoteConfigurationFile = preparePath.fun(localSettings.getConfigurationFilePath());
    if (StringUtil.isNotEmpty(remoteConfigurationFile)) {
      settings.setConfigurationFilePath(remoteConfigurationFile);
    }

    settings.setUseConfigurationFile(localSettings.isUseConfigurationFile());
  }
}
