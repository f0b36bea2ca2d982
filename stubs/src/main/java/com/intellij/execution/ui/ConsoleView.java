// Stand-in for the IDE platform's ConsoleView: a text console with its own actions.
package com.intellij.execution.ui;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.JComponent;

public interface ConsoleView extends ExecutionConsole, com.intellij.openapi.ui.ComponentContainer {
  void print(String text, ConsoleViewContentType contentType);

  void clear();

  JComponent getComponent();

  AnAction[] createConsoleActions();

  @Override
  default JComponent getPreferredFocusableComponent() {
    return getComponent();
  }

  /**
   * Does nothing unless overridden, whereas in the IDE's ConsoleView this method is abstract.
   */
  default void attachToProcess(ProcessHandler processHandler) {
  }

  default void addMessageFilter(Filter filter) {
  }
}
