// Stand-in for the IDE platform's RunnerAndConfigurationSettingsImpl: wraps a run configuration for running, without saving it.
package com.intellij.execution.impl;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;

public class RunnerAndConfigurationSettingsImpl implements RunnerAndConfigurationSettings {
  private final RunConfiguration myConfiguration;

  public RunnerAndConfigurationSettingsImpl(RunManagerImpl manager, RunConfiguration configuration) {
    myConfiguration = configuration;
  }

  @Override
  public RunConfiguration getConfiguration() {
    return myConfiguration;
  }
}
