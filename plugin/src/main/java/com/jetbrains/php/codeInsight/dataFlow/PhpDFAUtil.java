/*
 * Set helpers that the condition analyzer uses to combine per-name facts, plus a backward walk
 * that decides whether a name can be defined or undefined at an instruction. The walk visits
 * predecessors and, at each condition instruction, lets the analyzer's result set two flags and
 * decide whether to keep going.
 */
package com.jetbrains.php.codeInsight.dataFlow;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpDFAUtil {
  private PhpDFAUtil() {
  }

  public static void union(@NotNull final Set<CharSequence> leftOperand, @NotNull final Set<CharSequence> rightOperand, @NotNull final Set<CharSequence> result) {
    result.addAll(leftOperand);
    result.addAll(rightOperand);
  }

  /**
   * Each element of leftOperand goes to exactly one output: intersection if rightOperand holds it,
   * aMinusB otherwise. Names found only in rightOperand are not visited, so callers swap the
   * operands to cover them.
   */
  public static void intersect(@NotNull final Set<CharSequence> leftOperand, @NotNull final Set<CharSequence> rightOperand, @NotNull final Set<CharSequence> intersection, @NotNull final Set<CharSequence> aMinusB) {
    for (final CharSequence variable : leftOperand) {
      if (rightOperand.contains(variable)) {
        intersection.add(variable);
      }
      else {
        aMinusB.add(variable);
      }
    }
  }

  /**
   * True when every given collection is empty, including when none are passed.
   */
  public static boolean isAndEmpty(@NotNull final Collection... collections) {
    for (final Collection collection : collections) {
      if (!collection.isEmpty()) {
        return false;
      }
    }

    return true;
  }

  public static void performReachingDefinitions(
    @NotNull final PhpInstruction instruction,
    @NotNull final Ref<Boolean> canBeDefined,
    @NotNull final Ref<Boolean> canBeUndefined,
    @NotNull final String name,
    @NotNull final PhpDefinedDFAnalyzer dfAnalyzer
  ) {
    // Returning false from the processor stops the walk, and the flags keep whatever the visited
    // conditions set.
    PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processConditionInstruction(PhpConditionInstruction instruction) {
        final PsiElement condition = instruction.getCondition();
        // A condition instruction with no condition element carries no facts, so the walk
        // continues past it.
        if (condition == null) {
          return true;
        }

        final PhpDefinedDFAnalyzer.Result dfaResult = dfAnalyzer.performDFA(instruction);
        return dfaResult.apply(name, canBeDefined, canBeUndefined);
      }
    });
  }
}
