/*
 * Base class for one kind of tool configuration: loading it from XML, building its settings form
 * and creating new instances. The manager's loadState calls canLoad with an element's tag name
 * before calling load. createNewInstance receives the existing list, and
 * fillSettingsByDefaultValue lets subclasses seed a new configuration from the local one.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurationProvider<C extends QualityToolConfiguration> {
  public abstract String getConfigurationName(@Nullable String ban);

  /**
   * Receives an element tag name; the manager and the path macro filter both use it to recognize
   * this provider's elements.
   */
  public abstract boolean canLoad(@NotNull String configurationOption);

  @Nullable
  public abstract C load(@NotNull Element configurationElement);

  @Nullable
  public abstract QualityToolConfigurableForm createConfigurationForm(@NotNull final Project project,
                                                                      @NotNull final C configuration);

  public abstract C createNewInstance(@Nullable Project project, @NotNull List<C> settings);

  /**
   * Copies tool path, messages per file and timeout from the local configuration into settings;
   * the path goes through preparePath first, and a null or empty result keeps the target's own
   * path, while both numbers are always copied.
   */
  protected void fillSettingsByDefaultValue(@NotNull C settings,
                                            @NotNull C localConfiguration,
                                            @NotNull NullableFunction<String, String> preparePath) {
    String toolPath = preparePath.fun(localConfiguration.getToolPath());
    if (StringUtil.isNotEmpty(toolPath)) {
      settings.setToolPath(toolPath);
    }

    int messagesPerFile = localConfiguration.getMaxMessagesPerFile();
    settings.setMaxMessagesPerFile(messagesPerFile);

    int timeout = localConfiguration.getTimeout();
    settings.setTimeout(timeout);
  }
}
