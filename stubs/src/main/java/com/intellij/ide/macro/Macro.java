// Stand-in for the IDE platform's Macro: a named value, written "$Name$", filled in when a command runs.
package com.intellij.ide.macro;

public abstract class Macro {
  public abstract String getName();

  public static class ExecutionCancelledException extends Exception {
  }
}
