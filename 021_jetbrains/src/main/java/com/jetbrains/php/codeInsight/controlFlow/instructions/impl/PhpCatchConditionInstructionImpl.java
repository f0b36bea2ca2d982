/*
 * Represents one test of a catch clause: whether the caught variable is an instance of the given
 * class, together with the boolean result flag set by the builder. process dispatches to the
 * processor's catch callback; the type and the variable may each be null.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCatchConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpCatchConditionInstruction {
  private final ClassReference myExceptionType;
  private final Variable myException;
  private final boolean myResult;

  public PhpCatchConditionInstructionImpl(@Nullable ClassReference exceptionType, @Nullable Variable exception, boolean result) {
    myExceptionType = exceptionType;
    myException = exception;
    myResult = result;
  }

  public ClassReference getExceptionType() {
    return myExceptionType;
  }

  public Variable getException() {
    return myException;
  }

  @NotNull
  protected String getConditionPresentation() {
    // Prints null for a missing variable, for one whose name cannot be read, and for a missing
    // type; a variable named e with type FQN \A\B gives e instanceof \A\B.
    return ((myException != null && myException.canReadName()) ? myException.getName() : "null") + " instanceof " +
           (myExceptionType != null ? myExceptionType.getFQN() : "null");
  }

  public boolean getResult() {
    return myResult;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processCatchConditionInstruction(this);
  }

  public String toString() {
    return super.toString() + " CATCH CONDITION (" + myResult + ", " + getConditionPresentation() + ")";
  }
}
