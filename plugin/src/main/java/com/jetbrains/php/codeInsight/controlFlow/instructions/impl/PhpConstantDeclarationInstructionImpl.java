/*
 * Records a constant declaration as a linear control-flow instruction, keeping the constant
 * element and routing processors to processConstantDeclarationInstruction. There is no toString
 * override, so it prints only the inherited description.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstantDeclarationInstruction;
import com.jetbrains.php.lang.psi.elements.Constant;

import org.jetbrains.annotations.NotNull;

public class PhpConstantDeclarationInstructionImpl extends PhpLinearInstructionImpl implements PhpConstantDeclarationInstruction {
    /**
     * Constant element given at construction; it is never replaced.
     */
    @NotNull private final Constant myConstant;

    public PhpConstantDeclarationInstructionImpl(@NotNull Constant constant) {
        myConstant = constant;
    }

    @Override
    @NotNull
    public Constant getConstant() {
        return myConstant;
    }

    @Override
    public boolean process(@NotNull PhpInstructionProcessor instructionProcessor) {
        return instructionProcessor.processConstantDeclarationInstruction(this);
    }
}
