package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import org.jetbrains.annotations.NotNull;

/**
 * A variable declared by a doc comment (@var).
 */
public interface PhpVariableDocDeclarationInstruction extends PhpInstruction {
  @NotNull
  CharSequence getVariableName();

  @NotNull
  PhpDocVariable getPhpDocVariable();
}
