/*
 * Console properties for showing PHPUnit runs in the structured test-runner console, for
 * configurations that are both PHP run configurations and locatable.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.junit.RuntimeConfigurationProducer;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.jetbrains.php.run.PhpRunConfiguration;

public class PhpUnitConsoleProperties<T extends PhpRunConfiguration & LocatableConfiguration> extends SMTRunnerConsoleProperties {



  public PhpUnitConsoleProperties(final T config, final Executor executor) {
    // Wraps the configuration in a delegating runtime configuration and passes "PhpUnit" as the
    // test framework name.
    super(new RuntimeConfigurationProducer.DelegatingRuntimeConfiguration(config), "PhpUnit", executor);
  }

}
