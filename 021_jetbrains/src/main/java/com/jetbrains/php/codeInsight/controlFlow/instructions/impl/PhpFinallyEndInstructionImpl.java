/*
 * Marks the end of a finally block in a PHP control-flow graph, linking it to successor
 * instructions without repeats and reporting whether any successor is linked yet.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFinallyEndInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpFinallyEndInstructionImpl extends PhpHostInstructionImpl implements PhpFinallyEndInstruction {
  public void join(@NotNull PhpInstructionImpl instruction) {
    // An instruction already among the successors returns here, so the inherited join is never
    // called twice for the same target.
    if (mySuccessors.contains(instruction))
      return;

    super.join(instruction);
  }

  /**
   * False until a first join adds a successor.
   */
  public boolean haveSuccessors() {
    return !mySuccessors.isEmpty();
  }

  public String toString() {
    return super.toString() + " END OF FINALLY BLOCK";
  }
}
