/*
 * Registers PhpSpec as a run configuration type, with its name, description and icon. A single
 * factory built in the constructor makes the template PhpSpecRunConfiguration that new
 * configurations of this type start from. DumbAware keeps the type available while indexes are
 * being built.
 */
package com.jetbrains.php.phpspec.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.phpspec.PhpSpecBundle;
import com.jetbrains.php.run.PhpRunConfigurationFactoryBase;

import icons.PhpspecIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Run configuration type of PhpSpec runs, with one factory that makes {@link PhpSpecRunConfiguration}s.
 */
public class PhpSpecRunConfigurationType implements ConfigurationType, DumbAware {
  /**
   * Created once per type instance. getConfigurationFactories wraps this same factory in a new
   * array on each call.
   */
  private final ConfigurationFactory myFactory;

  /**
   * Returns the instance the platform has registered, not a new object.
   */
  public static PhpSpecRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(PhpSpecRunConfigurationType.class);
  }

  public PhpSpecRunConfigurationType() {
    myFactory = new PhpRunConfigurationFactoryBase(this) {
      @Override
      @NotNull
      public RunConfiguration createTemplateConfiguration(Project project) {
        // The template starts with an empty name.
        return new PhpSpecRunConfiguration(project, this, "");
      }
    };
  }

  @Override
  public String getDisplayName() {
    return PhpSpecBundle.message("php.phpspec.run.display.name");
  }

  @Override
  public String getConfigurationTypeDescription() {
    return PhpSpecBundle.message("php.phpspec.run.description");
  }

  @Override
  public Icon getIcon() {
    return PhpspecIcons.Phpspec;
  }

  @Override
  @NotNull
  public String getId() {
    // This id identifies the type in stored run configurations, so changing it would keep saved
    // PhpSpec configurations from being matched to this type.
    return "PhpSpecConfigurationType";
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{myFactory};
  }
}
