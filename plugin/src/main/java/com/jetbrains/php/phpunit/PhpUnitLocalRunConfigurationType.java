/*
 * Registers the PHPUnit run configuration type for local runs, with one factory created in the
 * constructor that makes PhpUnitLocalRunConfiguration templates. Because it is DumbAware, the type
 * stays usable while indexes are being built.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.run.PhpRunConfigurationFactoryBase;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpUnitLocalRunConfigurationType implements ConfigurationType, DumbAware {

  /**
   * Created once per type instance and returned by every getConfigurationFactories call.
   */
  private final ConfigurationFactory myFactory;

  public static PhpUnitLocalRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(PhpUnitLocalRunConfigurationType.class);
  }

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

  @Override
  @NotNull
  public String getId() {
    // Fixed identifier for this configuration type; stored run configurations refer to it, so
    // changing it would orphan them.
    return "PHPUnitRunConfigurationType";
  }

  public PhpUnitLocalRunConfigurationType() {
    myFactory = new PhpRunConfigurationFactoryBase(this) {
      @Override
      @NotNull
      public RunConfiguration createTemplateConfiguration(Project project) {
        // The template starts with an empty name.
        return new PhpUnitLocalRunConfiguration(project, this, "");
      }
    };
  }

  public ConfigurationFactory[] getConfigurationFactories() {
    // Returns a new one-element array on each call, always holding the same factory.
    return new ConfigurationFactory[]{myFactory};
  }
}
