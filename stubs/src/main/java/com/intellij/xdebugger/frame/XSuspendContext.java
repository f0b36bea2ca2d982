// Stand-in for the IDE platform's XSuspendContext: the state of a program stopped at a breakpoint or step.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.Nullable;

public abstract class XSuspendContext {
  public @Nullable XExecutionStack getActiveExecutionStack() {
    return null;
  }
}
