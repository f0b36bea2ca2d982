/*
 * Describes the local PHP script run configuration type: display name, description, icon, id, and
 * one factory. The factory creates PhpScriptRunConfiguration templates with an empty name.
 * getInstance finds the registered instance of this type through ConfigurationTypeUtil.
 */
package com.jetbrains.php.run.script;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpScriptRunConfigurationType implements ConfigurationType {
  private static final String FACTORY_NAME = "PHP Console";

  public static PhpScriptRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(PhpScriptRunConfigurationType.class);
  }

  /**
   * A single factory per type instance; getConfigurationFactories returns it in a new one-element
   * array on each call.
   */
  private final ConfigurationFactory myFactory = new ConfigurationFactory(this) {
    public RunConfiguration createTemplateConfiguration(Project project) {
      // Templates start with an empty name.
      return new PhpScriptRunConfiguration(project, this, "");
    }

    public String getName() {
      return FACTORY_NAME;
    }
  };

  public String getDisplayName() {
    return PhpBundle.message("php.local.run.display.name");
  }

  public String getConfigurationTypeDescription() {
    return PhpBundle.message("php.local.run.description");
  }

  public Icon getIcon() {
    return PhpIcons.PHP_LOCAL;
  }

  @NotNull
  public String getId() {
    return "PhpLocalRunConfigurationType";
  }

  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{myFactory};
  }
}
