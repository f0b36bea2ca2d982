package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.Function;
import org.jetbrains.annotations.NotNull;

/**
 * A function or closure declared inside the flow.
 */
public interface PhpFunctionDeclarationInstruction extends PhpInstruction {
  @NotNull
  Function getFunctionDeclaration();
}
