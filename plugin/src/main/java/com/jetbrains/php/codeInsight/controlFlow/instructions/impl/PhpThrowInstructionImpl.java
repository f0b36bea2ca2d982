/*
 * Instruction for a throw statement that links to its catch targets besides the optional linear
 * successor. The constructor registers this instruction as a predecessor of each catch target, but
 * those edges do not pass through join, so the linear successor field is left untouched by them.
 * appendSuccessors then lists the linear successor first, followed by every catch target.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.psi.elements.PhpThrow;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpThrowInstructionImpl extends PhpInstructionWithArgument implements PhpThrowInstruction {
    private final PhpThrow myThrowStatement;
    /**
     * Stored as passed in; getCatchTargets returns this same collection, and an empty one leaves
     * the throw with only its linear successor.
     */
    private final Collection<PhpHostInstruction> myCatchTargets;

    public PhpThrowInstructionImpl(@NotNull PhpThrow throwStatement, @Nullable PsiElement argument, @NotNull Collection<PhpHostInstruction> catchTargets) {
        super(argument);
        myThrowStatement = throwStatement;
        myCatchTargets = catchTargets;

        for (PhpHostInstruction catchTarget : catchTargets) {
            catchTarget.getPredecessors().add(this);
        }
    }

    @NotNull
    @Override
    public PhpThrow getStatement() {
        return myThrowStatement;
    }

    @NotNull
    @Override
    public Collection<PhpHostInstruction> getCatchTargets() {
        return myCatchTargets;
    }

    @Override
    public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
        super.appendSuccessors(instructions);
        instructions.addAll(myCatchTargets);
    }

    @Override
    public boolean process(@NotNull PhpInstructionProcessor processor) {
        return processor.processThrowInstruction(this);
    }

    @Override
    public String toString() {
        return super.toString() + " THROW";
    }
}
