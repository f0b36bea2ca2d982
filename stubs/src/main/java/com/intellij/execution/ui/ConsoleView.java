// Stand-in for the IDE platform's ConsoleView: a text console with its own actions.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.JComponent;

public interface ConsoleView extends Disposable {
  void print(String text, ConsoleViewContentType contentType);

  void clear();

  JComponent getComponent();

  AnAction[] createConsoleActions();
}
