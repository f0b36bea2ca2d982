// Stand-in for the IDE platform's LocatableRunConfigurationOptions: the stored settings of a run configuration made from a place in the code.
package com.intellij.execution.configurations;

public class LocatableRunConfigurationOptions extends RunConfigurationOptions {
}
