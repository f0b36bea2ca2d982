package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurationProvider<C extends QualityToolConfiguration> {

  /**
   * @param elementPresentation configuration settings presentation from configuration window
   * @return display name of current configuration, which should be displayed in configuration window
   */
  public abstract String getConfigurationName(@Nullable String elementPresentation);

  /**
   * Returns true if configuration can be loaded from provided xml element.
   */
  public abstract boolean canLoad(@NotNull String elementName);

  /**
   * Load settings from given element
   */
  @Nullable
  public abstract C load(@NotNull Element element);

  /**
   * Creating settings panel for this configuration. If current configuration does not provide any configuration panel return null
   */
  @Nullable
  public abstract QualityToolConfigurableForm createConfigurationForm(@NotNull Project project, @NotNull final C settings);

  public abstract C createNewInstance(@Nullable final Project project, @NotNull List<C> configurations);

  /**
   * Copies defaults from the local configuration. The tool path goes through preparePath and is
   * set only when the result is non-empty, so null or "" keeps the settings' own path. Message
   * limit and timeout are always copied.
   */
  protected void fillSettingsByDefaultValue(@NotNull C settings, @NotNull final C localConfiguration, @NotNull final NullableFunction<String, String> preparePath) {

    final String toolPath = preparePath.fun(localConfiguration.getToolPath());

    if (StringUtil.isNotEmpty(toolPath)) {
      settings.setToolPath(toolPath);
    }

    final int messagesPerFile = localConfiguration.getMaxMessagesPerFile();
    settings.setMaxMessagesPerFile(messagesPerFile);

    final int timeout = localConfiguration.getTimeout();
    settings.setTimeout(timeout);
  }

  /**
   * A configuration for the tool run by the given interpreter; remote providers override this, and
   * a local one is a fresh default instance.
   */
  public C createConfigurationByInterpreter(@NotNull com.jetbrains.php.config.interpreters.PhpInterpreter interpreter) {
    return createNewInstance(null, new java.util.ArrayList<>());
  }
}
