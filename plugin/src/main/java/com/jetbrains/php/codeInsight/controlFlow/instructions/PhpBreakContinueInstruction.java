package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.Statement;
import org.jetbrains.annotations.Nullable;

/**
 * A break or continue statement.
 */
public interface PhpBreakContinueInstruction extends PhpInstruction {
  /**
   * The loop or switch the break or continue leaves, if known.
   */
  @Nullable
  Statement getTargetStatement();
}
