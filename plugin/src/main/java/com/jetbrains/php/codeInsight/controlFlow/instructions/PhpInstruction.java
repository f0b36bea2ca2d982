package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * One node of a PHP control flow graph: numbered by its place in the flow, linked to the nodes
 * before and after it, and handed to a processor by its own kind.
 */
public interface PhpInstruction {
  PhpInstruction[] EMPTY_ARRAY = new PhpInstruction[0];

  /**
   * Position of the instruction in its flow.
   */
  int num();

  @NotNull
  List<PhpInstruction> getPredecessors();

  /**
   * The instructions control may pass to next.
   */
  @NotNull
  Collection<PhpInstruction> getSuccessors();

  void appendSuccessors(@NotNull Collection<PhpInstruction> successors);

  /**
   * The element the instruction stands for, if any.
   */
  @Nullable
  PsiElement getAnchor();

  /**
   * Calls the processor's method for this kind of instruction and returns its answer.
   */
  boolean process(@NotNull PhpInstructionProcessor processor);
}
