/*
 * Controls a foreach loop, letting the graph skip the path that bypasses the loop body when the
 * iterated array is known to be non-empty. When replaceSuccessor rewires a foreach-out successor
 * that names an array, the new target is stored with that array name. appendSuccessors then leaves
 * that target out whenever PhpControlFlowUtil.alwaysNonEmptyArray holds for it at this host.
 * getOutInstructions lists the successors of the foreach-out type.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpForeachHostInstructionImpl extends PhpLoopHostInstructionImpl {
  /**
   * Stays null until a named foreach-out successor is replaced; a later replacement overwrites it,
   * so only the latest pairing is kept.
   */
  private PhpControlFlowBuilder.PhpSkippedLoopInstruction mySkipLoopSuccessor = null;

  public PhpForeachHostInstructionImpl(PsiElement anchor) {
    super(anchor);
  }

  @Override
  public void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
    super.replaceSuccessor(oldSuccessor, newSuccessor);
    if (oldSuccessor instanceof PhpControlFlowBuilder.PhpForeachOutInstruction) {
      String arrayName = ((PhpControlFlowBuilder.PhpForeachOutInstruction)oldSuccessor).getArrayName();
      // If the array name is empty, no skip successor is recorded and appendSuccessors falls back
      // to the inherited behaviour.
      if (StringUtil.isNotEmpty(arrayName))
        mySkipLoopSuccessor = new PhpControlFlowBuilder.PhpSkippedLoopInstruction(newSuccessor, arrayName);
    }
  }

  @Override
  public void appendSuccessors (@NotNull Collection<PhpInstruction> instructions) {
    if (mySkipLoopSuccessor == null) {
      super.appendSuccessors(instructions);
      return;
    }

    // The loop-skipping successor is dropped when the iterated array is known to be non-empty
    for (PhpInstruction i : mySuccessors) {
      // Compared by identity with first, so only that exact successor can be left out, and only
      // while the array-emptiness check holds.
      if (mySkipLoopSuccessor.first != i || !PhpControlFlowUtil.alwaysNonEmptyArray(this, mySkipLoopSuccessor.getSecond())) {
        instructions.add(i);
      }
    }
  }

  /**
   * The instructions where control leaves the loop from this host.
   */
  public @NotNull List<PhpInstruction> getOutInstructions() {
    List<PhpInstruction> result = new ArrayList<>();
    // Keeps the order of mySuccessors and ignores successors of any other type.
    for (PhpInstruction successor : mySuccessors) {
      if (successor instanceof PhpControlFlowBuilder.PhpForeachOutInstruction) result.add(successor);
    }
    return result;
  }
}
