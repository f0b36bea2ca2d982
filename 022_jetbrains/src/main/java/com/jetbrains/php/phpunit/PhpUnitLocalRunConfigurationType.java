/*
 * Registers the local PHPUnit run configuration type with the IDE. It gives its display name,
 * description, icon and a fixed ID, and offers one factory. That factory, built once in the
 * constructor, makes the template configuration from which new PHPUnit run configurations are
 * created.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.run.PhpRunConfigurationFactoryBase;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpUnitLocalRunConfigurationType implements ConfigurationType {
  public static PhpUnitLocalRunConfigurationType getInstance() {
    // Looks up the instance the platform registered instead of creating a new one, so callers
    // share the same factory.
    return ConfigurationTypeUtil.findConfigurationType(PhpUnitLocalRunConfigurationType.class);
  }

  private final ConfigurationFactory myFactory;

  @Override
  public String getDisplayName() {
    return PhpBundle.message("php.unit.local.run.display.name");
  }

  public PhpUnitLocalRunConfigurationType() {
    // The anonymous factory is bound to this type; the template gets an empty name because it is
    // not a user-visible configuration yet.
    myFactory = new PhpRunConfigurationFactoryBase(this) {
      @Override
      public RunConfiguration createTemplateConfiguration(Project project) {
        return new PhpUnitLocalRunConfiguration(project, this, "");
      }
    };
  }

  public String getConfigurationTypeDescription() {
    return PhpBundle.message("php.unit.local.run.description");
  }

  public Icon getIcon() {
    return PhpIcons.PHPUNIT;
  }

  @NotNull
  public String getId() {
    // Kept apart from the localized display name, so it stays the same whatever the UI language.
    return "PHPUnitRunConfigurationType";
  }

  public ConfigurationFactory[] getConfigurationFactories() {
    // A fresh array is returned on each call, but it always wraps the same single factory.
    return new ConfigurationFactory[]{myFactory};
  }
}
