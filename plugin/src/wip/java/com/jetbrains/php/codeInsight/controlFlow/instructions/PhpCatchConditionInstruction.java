package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import org.jetbrains.annotations.Nullable;

/**
 * The test whether a thrown exception is caught by one catch clause.
 */
public interface PhpCatchConditionInstruction extends PhpInstruction {
  @Nullable
  ClassReference getExceptionType();

  @Nullable
  Variable getException();

  /**
   * True on the branch where the exception matches the catch.
   */
  boolean getResult();
}
