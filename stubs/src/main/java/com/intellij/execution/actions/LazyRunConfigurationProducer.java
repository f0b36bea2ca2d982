// Stand-in for the IDE platform's LazyRunConfigurationProducer: a producer that names its factory only when asked.
package com.intellij.execution.actions;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;

public abstract class LazyRunConfigurationProducer<T extends RunConfiguration> extends RunConfigurationProducer<T> {
  protected LazyRunConfigurationProducer() {
    super((ConfigurationFactory)null);
  }

  @Override
  public abstract ConfigurationFactory getConfigurationFactory();
}
