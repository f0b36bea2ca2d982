// Stand-in for the IDE platform's TextConsoleBuilderFactory: builders of plain consoles that keep their text.
package com.intellij.execution.filters;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JTextArea;

public class TextConsoleBuilderFactory {
  private static final TextConsoleBuilderFactory INSTANCE = new TextConsoleBuilderFactory();

  public static TextConsoleBuilderFactory getInstance() {
    return INSTANCE;
  }

  public TextConsoleBuilder createBuilder(Project project) {
    return new TextConsoleBuilder() {
      @Override
      public ConsoleView getConsole() {
        JTextArea area = new JTextArea();
        return new ConsoleView() {
          public void print(String text, ConsoleViewContentType contentType) {
            area.append(text);
          }

          public void clear() {
            area.setText("");
          }

          public JComponent getComponent() {
            return area;
          }

          public AnAction[] createConsoleActions() {
            return new AnAction[0];
          }

          public void dispose() {
          }
        };
      }
    };
  }
}
