package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.FunctionReference;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * A call of a function or method.
 */
public interface PhpCallInstruction extends PhpInstruction {
  @NotNull
  FunctionReference getFunctionReference();

  /**
   * The catch hosts an exception from the call may go to.
   */
  @NotNull
  Collection<PhpHostInstruction> getCatchTargets();
}
