/*
 * Carries a variable name paired with a PHPDoc variable element as a linear control-flow
 * instruction. Processors get it through processVariableDocDeclarationInstruction, and toString
 * adds the name to the inherited description.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;

import org.jetbrains.annotations.NotNull;

public class PhpVariableDocDeclarationInstructionImpl extends PhpLinearInstructionImpl implements PhpVariableDocDeclarationInstruction {
    /**
     * Kept as a CharSequence and returned as is, so callers needing a String must convert it; the
     * same sequence is what toString prints.
     */
    @NotNull private final CharSequence myVariableName;
    @NotNull private final PhpDocVariable myPhpDocVariable;

    public PhpVariableDocDeclarationInstructionImpl(@NotNull CharSequence variableName, @NotNull PhpDocVariable phpDocVariable) {
        myVariableName = variableName;
        myPhpDocVariable = phpDocVariable;
    }

    @NotNull @Override
    public CharSequence getVariableName() {
        return myVariableName;
    }

    @NotNull @Override
    public PhpDocVariable getPhpDocVariable() {
        return myPhpDocVariable;
    }

    @Override
    public boolean process(@NotNull PhpInstructionProcessor instructionProcessor) {
        return instructionProcessor.processVariableDocDeclarationInstruction(this);
    }

    @Override
    public String toString() {
        return super.toString() + " VARIABLE DOC DECLARATION " + myVariableName;
    }
}
