// Stand-in for the IDE platform's ConfigurationFactory: makes run configurations of one type.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

/**
 * Makes run configurations of one type: createConfiguration clones the given template and gives
 * the copy the new name.
 */
public abstract class ConfigurationFactory {
  private final ConfigurationType myType;

  protected ConfigurationFactory(ConfigurationType type) {
    myType = type;
  }

  public abstract RunConfiguration createTemplateConfiguration(Project project);

  public RunConfiguration createConfiguration(String name, RunConfiguration template) {
    RunConfiguration configuration = template.clone();
    configuration.setName(name);
    return configuration;
  }

  public ConfigurationType getType() {
    return myType;
  }

  public String getId() {
    return getName();
  }

  public String getName() {
    return myType.getDisplayName();
  }

  public Icon getIcon() {
    return myType.getIcon();
  }

  public boolean isApplicable(Project project) {
    return true;
  }

  public Class<? extends BaseState> getOptionsClass() {
    return null;
  }

  public boolean isEditableInDumbMode() {
    return false;
  }
}
