package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The control flow of one scope (file, function or method): its instructions in order, from the
 * entry point to the exit point.
 */
public interface PhpControlFlow {
  @NotNull
  PhpInstruction[] getInstructions();

  @NotNull
  PhpEntryPointInstruction getEntryPoint();

  @NotNull
  PhpExitPointInstruction getExitPoint();

  /**
   * The first instruction of the given kind whose anchor is the element (for a statement instruction: its statement), or
   * null.
   */
  @Nullable
  default <T extends PhpInstruction> T getInstruction(@NotNull PsiElement anchor, @NotNull Class<T> instructionClass) {
    for (PhpInstruction instruction : getInstructions()) {
      PsiElement instructionAnchor = instruction instanceof PhpStatementInstruction
                                     ? ((PhpStatementInstruction)instruction).getStatement()
                                     : instruction.getAnchor();
      if (instructionClass.isInstance(instruction) && anchor.equals(instructionAnchor)) {
        return instructionClass.cast(instruction);
      }
    }
    return null;
  }
}
