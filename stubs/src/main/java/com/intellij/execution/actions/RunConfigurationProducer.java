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

  /** A configuration of this producer's type made for the context's place, or null where the producer makes none there. */
  @SuppressWarnings("unchecked")
  public ConfigurationFromContext createConfigurationFromContext(ConfigurationContext context) {
    // The configuration always starts as a new one from the producer's factory here, whereas the
    // platform's producer first clones the context's original configuration when the context
    // carries one, which this stub's context never does.
    com.intellij.execution.RunnerAndConfigurationSettings settings =
      com.intellij.execution.RunManager.getInstance(context.getProject()).createConfiguration("", getConfigurationFactory());
    Ref<PsiElement> sourceElement = new Ref<>(context.getPsiLocation());
    if (!setupConfigurationFromContext((T)settings.getConfiguration(), context, sourceElement)) return null;
    return new ConfigurationFromContext() {
      @Override
      public com.intellij.execution.RunnerAndConfigurationSettings getConfigurationSettings() {
        return settings;
      }

      @Override
      public PsiElement getSourceElement() {
        return sourceElement.get();
      }
    };
  }

  protected abstract boolean setupConfigurationFromContext(T configuration, ConfigurationContext context, Ref<PsiElement> sourceElement);

  public abstract boolean isConfigurationFromContext(T configuration, ConfigurationContext context);

  public void onFirstRun(ConfigurationFromContext configuration, ConfigurationContext context, Runnable startRunnable) {
    startRunnable.run();
  }
}
