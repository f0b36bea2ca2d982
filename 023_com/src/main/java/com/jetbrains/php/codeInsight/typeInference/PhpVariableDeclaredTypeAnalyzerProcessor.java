/*
 * Finds the declared type of a variable from PhpDoc variable declaration instructions, taking the
 * first one whose name matches and stopping there.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpVariableDeclaredTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor {
  @NotNull
  private final String myVariableName;

  public PhpVariableDeclaredTypeAnalyzerProcessor(@NotNull String variableName) {
    myVariableName = variableName;
  }

  @Override
  public boolean processVariableDocDeclarationInstruction(final PhpVariableDocDeclarationInstruction instruction) {
    // This is an exact character comparison, unlike the PhpLangUtil name helpers used by the other
    // processors.
    if (myVariableName.contentEquals(instruction.getVariableName())) {
      setType(instruction.getPhpDocVariable().getType());
      return false;
    }
    return true;
  }
}
