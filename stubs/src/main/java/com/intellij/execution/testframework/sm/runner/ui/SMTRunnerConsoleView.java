// Stand-in for the IDE platform's SMTRunnerConsoleView: a console that shows test results as a tree.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;

public class SMTRunnerConsoleView extends ConsoleViewImpl {
  private final SMTRunnerConsoleProperties myProperties;
  private final SMTestRunnerResultsForm myResultsViewer = new SMTestRunnerResultsForm();

  public SMTRunnerConsoleView(SMTRunnerConsoleProperties properties) {
    super(null, true);
    myProperties = properties;
  }

  public SMTRunnerConsoleProperties getProperties() {
    return myProperties;
  }

  public SMTestRunnerResultsForm getResultsViewer() {
    return myResultsViewer;
  }
}
