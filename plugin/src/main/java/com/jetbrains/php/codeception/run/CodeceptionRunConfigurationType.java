/*
 * Describes Codeception runs to the IDE's run configuration system: a display name, description
 * and icon from the plugin's bundle, a fixed id, and one factory whose template configuration is a
 * CodeceptionRunConfiguration with an empty name. Being DumbAware, it stays available while
 * indexes are being built.
 */
package com.jetbrains.php.codeception.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.codeception.CodeceptionBundle;
import com.jetbrains.php.run.PhpRunConfigurationFactoryBase;

import icons.CodeceptionIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Run configuration type of Codeception runs, with one factory that makes {@link CodeceptionRunConfiguration}s.
 */
public class CodeceptionRunConfigurationType implements ConfigurationType, DumbAware {
  /**
   * Built once in the constructor, so every call to getConfigurationFactories returns this same
   * factory, though in a new array.
   */
  private final ConfigurationFactory myFactory;

  public static CodeceptionRunConfigurationType getInstance() {
    // Looks up the instance the platform registered, by class, rather than constructing one, so
    // callers share its factory.
    return ConfigurationTypeUtil.findConfigurationType(CodeceptionRunConfigurationType.class);
  }

  public CodeceptionRunConfigurationType() {
    myFactory = new PhpRunConfigurationFactoryBase(this) {
      @Override
      @NotNull
      public RunConfiguration createTemplateConfiguration(Project project) {
        return new CodeceptionRunConfiguration(project, this, "");
      }
    };
  }

  @Override
  public String getDisplayName() {
    return CodeceptionBundle.message("php.codeception.run.display.name");
  }

  @Override
  public String getConfigurationTypeDescription() {
    return CodeceptionBundle.message("php.codeception.run.description");
  }

  @Override
  public Icon getIcon() {
    return CodeceptionIcons.Codeception;
  }

  @Override
  @NotNull
  public String getId() {
    // Saved run configurations refer to their type by this id.
    return "CodeceptionConfigurationType";
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{myFactory};
  }
}
