// Stand-in for the IDE platform's SMTestRunnerConnectionUtil: makes test consoles and joins them to a process.
package com.intellij.execution.testframework.sm;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ConsoleView;

public final class SMTestRunnerConnectionUtil {
  private SMTestRunnerConnectionUtil() {
  }

  /**
   * Ignores the framework name, which the platform uses to connect the console's test events.
   */
  public static ConsoleView createConsole(String testFrameworkName, SMTRunnerConsoleProperties properties) {
    return new SMTRunnerConsoleView(properties);
  }

  public static ConsoleView createAndAttachConsole(String testFrameworkName, ProcessHandler processHandler,
                                                   SMTRunnerConsoleProperties properties) {
    ConsoleView console = createConsole(testFrameworkName, properties);
    console.attachToProcess(processHandler);
    return console;
  }
}
