/*
 * Lets a walk reach the new expression behind a constructor call and the catch hosts the flow may
 * jump to from it.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.NewExpression;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * The constructor call of a new expression.
 */
public interface PhpConstructorCallInstruction extends PhpInstruction {
  @NotNull
  NewExpression getNewExpression();

  @NotNull
  Collection<PhpHostInstruction> getCatchTargets();
}
