// Stand-in for the IDE platform's SMTRunnerConsoleProperties: settings of a test-results console for one run configuration.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;

public class SMTRunnerConsoleProperties {
  private final RunProfile myConfiguration;
  private final String myTestFrameworkName;
  private final Executor myExecutor;
  private boolean myIdBasedTestTree;

  public SMTRunnerConsoleProperties(RunProfile config, String testFrameworkName, Executor executor) {
    myConfiguration = config;
    myTestFrameworkName = testFrameworkName;
    myExecutor = executor;
  }

  public RunProfile getConfiguration() {
    return myConfiguration;
  }

  public String getTestFrameworkName() {
    return myTestFrameworkName;
  }

  public Executor getExecutor() {
    return myExecutor;
  }

  public void setIdBasedTestTree(boolean idBasedTestTree) {
    myIdBasedTestTree = idBasedTestTree;
  }

  public boolean isIdBasedTestTree() {
    return myIdBasedTestTree;
  }

  public SMTestLocator getTestLocator() {
    return null;
  }

  public Object createRerunFailedTestsAction(ConsoleView consoleView) {
    return null;
  }

  /**
   * Always null in this stub, so filters given to addStackTraceFilter are never read; the platform
   * runs the stack trace through its filters to find where to navigate.
   */
  public Navigatable getErrorNavigatable(Project project, String stacktrace) {
    return null;
  }

  /** Where test locations are looked up. */
  public com.intellij.psi.search.GlobalSearchScope getScope() {
    RunProfile config = getConfiguration();
    return config instanceof com.intellij.execution.configurations.RunConfiguration rc && rc.getProject() != null
           ? com.intellij.psi.search.GlobalSearchScope.allScope(rc.getProject()) : null;
  }

  private final java.util.List<com.intellij.execution.filters.Filter> myStackTraceFilters = new java.util.ArrayList<>();

  public void addStackTraceFilter(com.intellij.execution.filters.Filter filter) {
    myStackTraceFilters.add(filter);
  }
}
