// Stand-in for the IDE platform's RunConfigurationBase: a run configuration with project, factory and name.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class RunConfigurationBase<T> implements RunConfiguration {
  private final Project myProject;
  private final ConfigurationFactory myFactory;
  private String myName;
  private RunConfigurationOptions myOptions;

  protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
    myProject = project;
    myFactory = factory;
    myName = name;
  }

  /** The stored settings, made on first use from the factory's options class. */
  protected RunConfigurationOptions getOptions() {
    if (myOptions == null) {
      Class<?> optionsClass = myFactory == null ? null : myFactory.getOptionsClass();
      try {
        myOptions = optionsClass != null && RunConfigurationOptions.class.isAssignableFrom(optionsClass)
                    ? (RunConfigurationOptions)optionsClass.getDeclaredConstructor().newInstance()
                    : new RunConfigurationOptions();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    return myOptions;
  }

  @Override
  public ConfigurationFactory getFactory() {
    return myFactory;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public void setName(String name) {
    myName = name;
  }

  @Override
  public RunConfiguration clone() {
    try {
      // The copy is shallow, so the clone shares myOptions with the original once getOptions has
      // made it. The IDE's version gives the clone its own copy of the options.
      return (RunConfiguration)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
