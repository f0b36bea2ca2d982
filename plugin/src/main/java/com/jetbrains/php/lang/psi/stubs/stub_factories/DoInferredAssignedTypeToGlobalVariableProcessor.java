package com.jetbrains.php.lang.psi.stubs.stub_factories;

import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;

/**
 * Infers the type a global variable holds at the given instruction (the file's exit point) while its stub is built.
 */
class DoInferredAssignedTypeToGlobalVariableProcessor extends PhpVariableInferredTypeAnalyzerProcessor {
  DoInferredAssignedTypeToGlobalVariableProcessor(@NotNull Variable variable,
                                                  @NotNull PhpScopeHolder scopeHolder,
                                                  PhpInstruction instruction,
                                                  @NotNull CharSequence variableName) {
    super(variable, variableName, scopeHolder, instruction);
  }
}
