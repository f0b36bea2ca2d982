// Stand-in for the IDE platform's TextConsoleBuilder: makes a console view.
package com.intellij.execution.filters;

import com.intellij.execution.ui.ConsoleView;

public abstract class TextConsoleBuilder {
  public abstract ConsoleView getConsole();


  /** Adds filters that turn parts of the console output into links. */
  public void filters(Filter... filters) {
  }

  public void filters(java.util.List<Filter> filters) {
  }
}
