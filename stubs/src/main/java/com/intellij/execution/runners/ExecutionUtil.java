// Stand-in for the IDE platform's ExecutionUtil: helpers for running things.
package com.intellij.execution.runners;

import javax.swing.Icon;

public final class ExecutionUtil {
  private ExecutionUtil() {
  }

  public static Icon getLiveIndicator(Icon base) {
    return base;
  }
}
