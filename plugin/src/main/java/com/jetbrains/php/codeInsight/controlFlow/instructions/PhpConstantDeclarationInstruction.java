package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.Constant;
import org.jetbrains.annotations.NotNull;

/**
 * A constant declared inside the flow.
 */
public interface PhpConstantDeclarationInstruction extends PhpInstruction {
  @NotNull
  Constant getConstant();
}
