// Stand-in for the IDE platform's RunConfigurationOptions: the stored settings of a run configuration.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;

public class RunConfigurationOptions extends BaseState {
}
