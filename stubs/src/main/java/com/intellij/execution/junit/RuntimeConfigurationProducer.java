// Stand-in for the IDE platform's RuntimeConfigurationProducer: makes a run configuration of one type for a place in the code.
package com.intellij.execution.junit;

import com.intellij.execution.Location;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public abstract class RuntimeConfigurationProducer implements Comparable, Cloneable {
  private final ConfigurationFactory myConfigurationFactory;
  private RunnerAndConfigurationSettings myConfiguration;

  protected RuntimeConfigurationProducer(ConfigurationType configurationType) {
    myConfigurationFactory = configurationType.getConfigurationFactories()[0];
  }

  public abstract PsiElement getSourceElement();

  /** A copy of this producer holding the configuration it made for the location (see getConfiguration), or null. */
  public RuntimeConfigurationProducer createProducer(Location location, ConfigurationContext context) {
    if (location == null) return null;
    try {
      RuntimeConfigurationProducer result = (RuntimeConfigurationProducer)clone();
      result.myConfiguration = result.createConfigurationByElement(location, context);
      return result.myConfiguration == null ? null : result;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public RunnerAndConfigurationSettings getConfiguration() {
    return myConfiguration;
  }

  protected abstract RunnerAndConfigurationSettings createConfigurationByElement(Location location, ConfigurationContext context);

  /** An existing configuration made for the same place; none by default. */
  protected RunnerAndConfigurationSettings findExistingByElement(Location location,
                                                                 RunnerAndConfigurationSettings[] existingConfigurations,
                                                                 ConfigurationContext context) {
    return null;
  }

  /** A new configuration of this producer's type, made from the type's template. */
  protected RunnerAndConfigurationSettings cloneTemplateConfiguration(Project project, ConfigurationContext context) {
    return RunManager.getInstance(project).createConfiguration("", myConfigurationFactory);
  }

  public ConfigurationFactory getConfigurationFactory() {
    return myConfigurationFactory;
  }
}
