// Stand-in for the IDE platform's RunnerAndConfigurationSettings: a run configuration as the run manager keeps it.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

public interface RunnerAndConfigurationSettings {
  RunConfiguration getConfiguration();

  default String getName() {
    return getConfiguration().getName();
  }

  default void setName(String name) {
    getConfiguration().setName(name);
  }
}
