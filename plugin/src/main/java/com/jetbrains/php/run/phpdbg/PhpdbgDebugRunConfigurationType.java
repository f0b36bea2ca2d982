/*
 * Describes the phpdbg web server debug run configuration type with a single factory. The
 * factory's template is a PhpdbgDebugRunConfiguration with an empty name, created for the given
 * project. getInstance looks up the instance registered with the platform rather than creating a
 * new one.
 */
package com.jetbrains.php.run.phpdbg;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpdbgDebugRunConfigurationType implements ConfigurationType {
  /**
   * One factory per type instance. Each template configuration receives this factory.
   */
  private final ConfigurationFactory myFactory = new ConfigurationFactory(this) {
    @Override
    public RunConfiguration createTemplateConfiguration(Project project) {
      return new PhpdbgDebugRunConfiguration(project, this, "");
    }
  };

  public static PhpdbgDebugRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(PhpdbgDebugRunConfigurationType.class);
  }

  @NotNull
  public String getId() {
    // This fixed string identifies the type, separately from the display name below.
    return "PhpdbgDebugRunConfigurationType";
  }

  @Override
  public String getDisplayName() {
    return "Phpdbg Web Server Debug";
  }

  @Override
  public String getConfigurationTypeDescription() {
    return "Phpdbg web server debug";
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
