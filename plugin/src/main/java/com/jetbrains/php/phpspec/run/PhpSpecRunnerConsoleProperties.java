package com.jetbrains.php.phpspec.run;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;

import org.jetbrains.annotations.NotNull;

/**
 * Console properties of PhpSpec runs: the test tree of the framework named, built by ids when asked.
 */
public class PhpSpecRunnerConsoleProperties extends SMTRunnerConsoleProperties {
  public PhpSpecRunnerConsoleProperties(@NotNull RunConfiguration config,
                                        @NotNull String testFrameworkName,
                                        @NotNull Executor executor,
                                        boolean idBasedTestTree) {
    super(config, testFrameworkName, executor);
    setIdBasedTestTree(idBasedTestTree);
  }
}
