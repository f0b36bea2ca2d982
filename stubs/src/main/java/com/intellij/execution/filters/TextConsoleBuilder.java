// Stand-in for the IDE platform's TextConsoleBuilder: makes a console view.
package com.intellij.execution.filters;

import com.intellij.execution.ui.ConsoleView;

public abstract class TextConsoleBuilder {
  public abstract ConsoleView getConsole();
}
