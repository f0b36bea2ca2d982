/*
 * Base type for plug-in extensions that read PHPUnit settings from the XML elements the manager
 * finds under its settings tag. The manager asks each registered loader in turn whether it can
 * handle an element's tag name and lets the first match build the settings. Subclasses can also
 * seed new settings from the project's local settings through fillSettingsByDefaultValue.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationFactory;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUnitSettingsLoader extends PhpTestFrameworkConfigurationFactory<PhpUnitSettings> {

  private static final ExtensionPointName<PhpUnitSettingsLoader> EP_NAME = ExtensionPointName.create("com.jetbrains.php.phpunit.phpUnitSettingsLoader");

  protected PhpUnitSettingsLoader() {
    super(PhpUnitFrameworkType.getInstance(), null);
  }

  @NotNull
  public static PhpUnitSettingsLoader[] getInstances() {
    return EP_NAME.getExtensions();
  }

  /**
   * Receives the XML element's tag name; returning true makes this loader the only one tried for
   * that element.
   */
  public abstract boolean canLoad(@NotNull String name);

  /**
   * Null means the element could not be read; the manager may then read it as plain local
   * settings.
   */
  @Nullable
  public abstract PhpUnitSettings load(@NotNull Element element);

  @NotNull
  public String getPresentableType() {
    return getPresentableName();
  }

  /** Loaders give their form through createBaseForm. */
  @Nullable
  public PhpUnitConfigurableForm createConfigurationForm(@NotNull Project project, @NotNull PhpUnitSettings settings) {
    return null;
  }

  /**
   * Copies the project's local settings into settings, passing each path through preparePath
   * first. A path is set only when the prepared value is non-empty, so a null or "" result leaves
   * the target's current path in place.
   */
  protected void fillSettingsByDefaultValue(@NotNull Project project, @NotNull PhpUnitSettings settings, @NotNull NullableFunction<String, String> preparePath) {
    PhpUnitSettings localSettings = PhpUnitSettingsManager.getInstance(project).getLocalSettings();

    String customLoaderPath = preparePath.fun(localSettings.getCustomLoaderPath());
    if (StringUtil.isNotEmpty(customLoaderPath)) {
      settings.setCustomLoaderPath(customLoaderPath);
    }

    String phpUnitPharPath = preparePath.fun(localSettings.getPhpUnitPharPath());
    if (StringUtil.isNotEmpty(phpUnitPharPath)) {
      settings.setPhpUnitPharPath(phpUnitPharPath);
    }

    String configurationFilePath = preparePath.fun(localSettings.getConfigurationFilePath());
    if (StringUtil.isNotEmpty(configurationFilePath)) {
      settings.setConfigurationFilePath(configurationFilePath);
    }

    String bootstrapFilePath = preparePath.fun(localSettings.getBootstrapFilePath());
    if (StringUtil.isNotEmpty(bootstrapFilePath)) {
      settings.setBootstrapFilePath(bootstrapFilePath);
    }

    // The load method and both flags are copied in every case, unlike the paths above.
    settings.setLoadMethod(localSettings.getLoadMethod());
    settings.setUseConfigurationFile(localSettings.isUseConfigurationFile());
    settings.setUseBootstrapFile(localSettings.isUseBootstrapFile());
  }
}
