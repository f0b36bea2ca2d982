// Stand-in for the IDE platform's TextConsoleBuilderFactory: builders of the editor-based console (ConsoleViewImpl).
package com.intellij.execution.filters;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;

public class TextConsoleBuilderFactory {
  private static final TextConsoleBuilderFactory INSTANCE = new TextConsoleBuilderFactory();

  public static TextConsoleBuilderFactory getInstance() {
    return INSTANCE;
  }

  public TextConsoleBuilder createBuilder(Project project) {
    return new TextConsoleBuilder() {
      @Override
      public ConsoleView getConsole() {
        // Viewer is fixed true here; the platform's builder defaults to false.
        return new com.intellij.execution.impl.ConsoleViewImpl(project, true);
      }
    };
  }
}
