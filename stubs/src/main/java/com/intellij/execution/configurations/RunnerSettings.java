// Stand-in for the IDE platform's RunnerSettings: the settings of a program runner for one run.
package com.intellij.execution.configurations;

public interface RunnerSettings {
}
