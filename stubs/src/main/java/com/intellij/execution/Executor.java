// Stand-in for the IDE platform's Executor: a way to run something (run, debug, ...).
package com.intellij.execution;

public abstract class Executor {
  public abstract String getId();
}
