/*
 * Suspend context that holds exactly one PhpExecutionStack, built directly or from a list of
 * frames, and hands it to the debugger as the active stack.
 */
package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XSuspendContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpSuspendContext extends XSuspendContext {
  private final PhpExecutionStack myExecutionStack;

  public PhpSuspendContext(@NotNull PhpExecutionStack executionStack) {
    myExecutionStack = executionStack;
  }

  public PhpSuspendContext(@NotNull List<PhpStackFrame> stack) {
    this(new PhpExecutionStack(stack));
  }

  @NotNull
  public PhpStackFrame getTopFrame() {
    PhpStackFrame topFrame = myExecutionStack.getTopFrame();
    // Callers rely on a non-empty stack; the assertion checks this only when assertions are
    // enabled.
    assert topFrame != null;
    return topFrame;
  }

  @Override
  public XExecutionStack getActiveExecutionStack() {
    return myExecutionStack;
  }
}
