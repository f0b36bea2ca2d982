/*
 * Configures the PHPUnit test console for a PHP run configuration that is also locatable. One
 * qualified-name locator both resolves test locations and supplies the path mapper, failed tests
 * get a PHPUnit rerun action, and error stack traces are reordered before the base class looks for
 * a navigation target.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.pom.Navigatable;
import com.jetbrains.php.phpunit.actions.PhpUnitRerunFailedTestsAction;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitConsoleProperties<T extends PhpRunConfiguration & LocatableConfiguration> extends SMTRunnerConsoleProperties {
  /**
   * Set once by the constructor; getTestLocator and getPathMapper both delegate to it, so test
   * locations and path mapping come from the same source.
   */
  private final PhpUnitQualifiedNameLocationProvider myLocator;

  public PhpUnitConsoleProperties(@NotNull T config,
                                  @NotNull Executor executor,
                                  @NotNull PhpUnitQualifiedNameLocationProvider locator) {
    // "PhpUnit" is passed to the base class as the test framework name.
    super(config, "PhpUnit", executor);
    myLocator = locator;
  }

  @Override
  public SMTestLocator getTestLocator() {
    return myLocator;
  }

  @NotNull
  public PhpPathMapper getPathMapper() {
    return myLocator.getPathMapper();
  }

  @Nullable
  @Override
  public AbstractRerunFailedTestsAction createRerunFailedTestsAction(ConsoleView consoleView) {
    return new PhpUnitRerunFailedTestsAction(consoleView, this);
  }

  @Override
  public @Nullable
  Navigatable getErrorNavigatable(@NotNull Project project, @NotNull String stacktrace) {
    // Stack trace lines are passed on in reverse order, with empty lines dropped
    final String reversedStackTrace = StreamEx.ofReversed(StringUtil.splitByLinesKeepSeparators(stacktrace))
      .filter(s -> !s.isEmpty())
      .joining();

    // Separators stay attached to each line, so joining with no delimiter rebuilds multi-line
    // text, for example "a\nb\n" becomes "b\na\n".
    return super.getErrorNavigatable(project, reversedStackTrace);
  }
}
