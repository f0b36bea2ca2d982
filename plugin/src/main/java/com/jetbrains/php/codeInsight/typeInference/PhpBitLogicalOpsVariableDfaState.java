/*
 * Wraps one delegate state under a "Logical Bit Op" label and otherwise defers to the
 * delegate-based logic, except that it is never covered by another state of the same class.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class PhpBitLogicalOpsVariableDfaState extends PhpDfaDelegateBasedTypeState {
  public PhpBitLogicalOpsVariableDfaState(PhpDfaBasedTypeState delegate) {
    super("Logical Bit Op : " + delegate.toString(), delegate);
  }
  
  @Override
  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    // Two such wrappers never cover each other, even with equal delegates, so neither is dropped
    // in favour of the other.
    if (state instanceof PhpBitLogicalOpsVariableDfaState) {
      return false;
    }

    return super.coveredBy(project, state, global);
  }
}
