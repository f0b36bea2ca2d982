package com.jetbrains.php.codeInsight.controlFlow;

import com.jetbrains.php.codeInsight.PhpScopeHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the control flow of a scope as seen with the registered exit points (calls that never
 * return): a flow built apart from the scope's own, which ends at them.
 */
public final class PhpCustomExitPointRegistry {
  private PhpCustomExitPointRegistry() {
  }

  public static @NotNull PhpControlFlow getControlFlow(@NotNull PhpScopeHolder holder) {
    return new PhpControlFlowBuilder(holder, true).build();
  }
}
