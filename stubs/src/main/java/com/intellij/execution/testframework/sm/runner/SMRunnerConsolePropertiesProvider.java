// Stand-in for the IDE platform's SMRunnerConsolePropertiesProvider: a run configuration that gives test-console properties.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Executor;

public interface SMRunnerConsolePropertiesProvider {
  SMTRunnerConsoleProperties createTestConsoleProperties(Executor executor);
}
