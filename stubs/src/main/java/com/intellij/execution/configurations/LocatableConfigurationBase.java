// Stand-in for the IDE platform's LocatableConfigurationBase: base of run configurations made for a place in the code.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class LocatableConfigurationBase<T> extends RunConfigurationBase<T> implements LocatableConfiguration {
  protected LocatableConfigurationBase(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  public boolean isGeneratedName() {
    return false;
  }

  @Override
  public String suggestedName() {
    return null;
  }

  @Override
  public String getActionName() {
    return getName();
  }
}
