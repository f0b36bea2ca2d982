/*
 * Registers the local PHPUnit run configuration type with the platform, supplying its display
 * name, description, icon, a fixed id and one factory. The factory's template configurations are
 * PhpUnitLocalRunConfiguration instances with an empty name.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpUnitLocalRunConfigurationType implements ConfigurationType {
  public static PhpUnitLocalRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(PhpUnitLocalRunConfigurationType.class);
  }

  /**
   * A single factory is created per type instance and handed out by getConfigurationFactories on
   * every call.
   */
  private final ConfigurationFactory myFactory = new ConfigurationFactory(this) {
    @Override
    public RunConfiguration createTemplateConfiguration(Project project) {
      return new PhpUnitLocalRunConfiguration(project, this, "");
    }
  };

  @Override
  public String getDisplayName() {
    return PhpBundle.message("php.unit.local.run.display.name");
  }

  @Override
  public String getConfigurationTypeDescription() {
    return PhpBundle.message("php.unit.local.run.description");
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.PHPUNIT;
  }

  @NotNull
  @Override
  public String getId() {
    // This string identifies the type in stored run configurations, so it stays fixed regardless
    // of the class name.
    return "PHPUnitRunConfigurationType";
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[] {myFactory};
  }
}
