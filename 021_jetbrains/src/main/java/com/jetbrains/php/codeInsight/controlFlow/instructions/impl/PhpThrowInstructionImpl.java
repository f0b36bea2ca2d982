/*
 * Instruction for a throw that carries an optional PSI argument and a collection of host
 * instructions as catch targets. Edges to the catch targets are set up once in the constructor
 * rather than through join, and appendSuccessors reports them after the superclass's successors.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpThrowInstructionImpl extends PhpInstructionWithArgument implements PhpThrowInstruction {
    private final Collection<PhpHostInstruction> myCatchTargets;

    public PhpThrowInstructionImpl(@Nullable PsiElement argument, @NotNull Collection<PhpHostInstruction> catchTargets) {
        super(argument);
        // The given collection is kept, not copied, so later changes to it show in getCatchTargets
        // and appendSuccessors but add no predecessor links.
        myCatchTargets = catchTargets;
        for (PhpHostInstruction catchTarget : catchTargets) {
            // Only the predecessor side is written here; the successor side is the stored
            // collection itself.
            catchTarget.getPredecessors().add(this);
        }
    }

    @Override
    @NotNull
    public Collection<PhpHostInstruction> getCatchTargets() {
        return myCatchTargets;
    }

    @Override
    public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
        super.appendSuccessors(instructions);
        instructions.addAll(myCatchTargets);
    }

    @Override
    public boolean process(@NotNull final PhpInstructionProcessor processor) {
        return processor.processThrowInstruction(this);
    }

    @Override
    public String toString() {
        return super.toString() + " THROW";
    }
}
