/*
 * Registers the "PHP Remote Debug" run configuration type with a single factory whose template
 * configuration is a PhpRemoteDebugRunConfiguration with an empty name. getInstance returns the
 * registered instance by class.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteDebugRunConfigurationType implements ConfigurationType {
  public static PhpRemoteDebugRunConfigurationType getInstance() {
    // The cast holds because the lookup is by this class.
    return (PhpRemoteDebugRunConfigurationType)ConfigurationTypeUtil.findConfigurationType(PhpRemoteDebugRunConfigurationType.class);
  }

  /**
   * The factory passes itself as the new configuration's factory.
   */
  private final ConfigurationFactory myFactory = new ConfigurationFactory(this) {
    public RunConfiguration createTemplateConfiguration(final Project project) {
      return new PhpRemoteDebugRunConfiguration(project, this, "");
    }
  };

  @NotNull
  public String getId() {
    return "PhpRemoteDebugRunConfigurationType";
  }

  public String getDisplayName() {
    return "PHP Remote Debug";
  }

  public String getConfigurationTypeDescription() {
    return "PHP Remote debug";
  }

  public Icon getIcon() {
    return PhpIcons.PHP_REMOTE_DEBUG;
  }

  public ConfigurationFactory[] getConfigurationFactories() {
    // A new one-element array is built on each call, always holding the same factory.
    return new ConfigurationFactory[] { myFactory };
  }
}
