// Stand-in for the IDE platform's RunConfigurationProducer: fills a run configuration from a place in the code.
package com.intellij.execution.actions;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

public abstract class RunConfigurationProducer<T extends RunConfiguration> {
  private final ConfigurationFactory myFactory;

  protected RunConfigurationProducer(ConfigurationFactory factory) {
    myFactory = factory;
  }

  protected RunConfigurationProducer(ConfigurationType type) {
    this(type.getConfigurationFactories()[0]);
  }

  public ConfigurationFactory getConfigurationFactory() {
    return myFactory;
  }

  protected abstract boolean setupConfigurationFromContext(T configuration, ConfigurationContext context, Ref<PsiElement> sourceElement);

  public abstract boolean isConfigurationFromContext(T configuration, ConfigurationContext context);

  public void onFirstRun(ConfigurationFromContext configuration, ConfigurationContext context, Runnable startRunnable) {
    startRunnable.run();
  }
}
