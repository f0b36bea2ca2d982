/*
 * Follows the same pattern as the phpdbg type, for PHP remote debug. Its one factory is based on
 * PhpServerRunConfigurationFactoryBase and creates PhpRemoteDebugRunConfiguration templates with
 * an empty name. getInstance returns the instance registered with the platform.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.run.PhpServerRunConfigurationFactoryBase;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteDebugRunConfigurationType implements ConfigurationType {
  /**
   * getDisplayName() runs here during field initialization, before the constructor body. It
   * returns a literal, so the factory receives "PHP Remote Debug".
   */
  private final ConfigurationFactory myFactory = new PhpServerRunConfigurationFactoryBase(getDisplayName(), this) {
    @Override
    public RunConfiguration createTemplateConfiguration(Project project) {
      return new PhpRemoteDebugRunConfiguration(project, this, "");
    }
  };

  public static PhpRemoteDebugRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(PhpRemoteDebugRunConfigurationType.class);
  }

  @NotNull
  public String getId() {
    // This fixed id identifies the type, separately from its display name.
    return "PhpRemoteDebugRunConfigurationType";
  }

  @Override
  public String getDisplayName() {
    return "PHP Remote Debug";
  }

  @Override
  public String getConfigurationTypeDescription() {
    return "PHP Remote debug";
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.PHP_REMOTE_DEBUG;
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    // A new array is created on each call, but it always holds the same factory.
    return new ConfigurationFactory[]{myFactory};
  }
}
