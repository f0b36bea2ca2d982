// Stand-in for the IDE platform's BaseConsoleExecuteActionHandler: runs what was typed into a language console.
package com.intellij.execution.console;

public abstract class BaseConsoleExecuteActionHandler {
  private final boolean myPreserveMarkup;

  protected BaseConsoleExecuteActionHandler(boolean preserveMarkup) {
    myPreserveMarkup = preserveMarkup;
  }

  public boolean isEmptyCommandExecutionAllowed() {
    return true;
  }

  /** Runs the text as a command: the hook before, then the command itself. */
  public void runExecuteAction(LanguageConsoleView console, String text) {
    if (text.isEmpty() && !isEmptyCommandExecutionAllowed()) return;
    beforeExecution(console);
    execute(text, console);
  }

  protected void beforeExecution(LanguageConsoleView consoleView) {
  }

  protected abstract void execute(String text, LanguageConsoleView console);
}
