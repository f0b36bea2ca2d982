// Stand-in for the IDE platform's Macro: a named value, written "$Name$", filled in when a command runs.
package com.intellij.ide.macro;

public abstract class Macro {
  public abstract String getName();

  public String getDescription() {
    return getName();
  }

  /** The value the macro stands for in the context, or null when it has none there. */
  public String expand(com.intellij.openapi.actionSystem.DataContext dataContext) throws ExecutionCancelledException {
    return null;
  }

  public static class ExecutionCancelledException extends Exception {
  }
}
