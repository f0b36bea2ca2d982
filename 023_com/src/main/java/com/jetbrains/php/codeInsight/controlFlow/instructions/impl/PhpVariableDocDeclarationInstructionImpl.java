/*
 * Linear control-flow node recording that a PHPDoc variable tag declares a variable name, holding
 * the name and the doc element given to the constructor. process dispatches to the processor's
 * doc-declaration callback, and toString appends the name after the base graph line.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;

import org.jetbrains.annotations.NotNull;

public class PhpVariableDocDeclarationInstructionImpl extends PhpLinearInstructionImpl implements PhpVariableDocDeclarationInstruction {
    /**
     * Stored as the given CharSequence and returned as is, so callers see the same object the
     * builder passed in.
     */
    @NotNull
    private final CharSequence myVariableName;
    @NotNull
    private final PhpDocVariable myPhpDocVariable;

    public PhpVariableDocDeclarationInstructionImpl(@NotNull CharSequence variableName, @NotNull PhpDocVariable phpDocVariable) {
        myVariableName = variableName;
        myPhpDocVariable = phpDocVariable;
    }

    @NotNull
    @Override
    public CharSequence getVariableName() {
        return myVariableName;
    }

    @NotNull
    @Override
    public PhpDocVariable getPhpDocVariable() {
        return myPhpDocVariable;
    }

    @Override
    public boolean process(@NotNull PhpInstructionProcessor processor) {
        return processor.processVariableDocDeclarationInstruction(this);
    }

    @Override
    public String toString() {
        return super.toString() + " VARIABLE DOC DECLARATION " + myVariableName;
    }

}
