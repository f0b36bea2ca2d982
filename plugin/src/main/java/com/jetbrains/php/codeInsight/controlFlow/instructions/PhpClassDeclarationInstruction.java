package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;

/**
 * A class declared inside the flow.
 */
public interface PhpClassDeclarationInstruction extends PhpInstruction {
  @NotNull
  PhpClass getClassDeclaration();
}
