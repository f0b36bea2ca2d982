/*
 * Records a function declaration as a linear control-flow instruction that keeps the declared
 * function element and sends processors to processFunctionDeclarationInstruction. Its toString
 * appends FUNCTION DECLARATION and the function's name to the inherited text.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

public class PhpFunctionDeclarationInstructionImpl extends PhpLinearInstructionImpl implements PhpFunctionDeclarationInstruction {
    /**
     * Required non-null, since toString calls getName on it directly.
     */
    @NotNull private final Function myFunction;

    public PhpFunctionDeclarationInstructionImpl(@NotNull Function function) {
        myFunction = function;
    }

    @Override
    @NotNull
    public Function getFunctionDeclaration() {
        return myFunction;
    }

    @Override
    public boolean process(@NotNull PhpInstructionProcessor instructionProcessor) {
        return instructionProcessor.processFunctionDeclarationInstruction(this);
    }

    @Override
    public String toString() {
        return super.toString() + " FUNCTION DECLARATION " + myFunction.getName();
    }
}
