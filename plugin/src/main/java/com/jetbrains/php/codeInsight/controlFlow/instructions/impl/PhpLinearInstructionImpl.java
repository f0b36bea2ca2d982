/*
 * Base for instructions with at most one successor, held in a nullable field. join is final: it
 * records the predecessor edge through the base class and then overwrites the successor, so
 * joining twice keeps only the last target.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpLinearInstructionImpl extends PhpInstructionImpl {
    @Nullable
    protected PhpInstructionImpl mySuccessor;

    protected PhpLinearInstructionImpl() {
    }

    protected PhpLinearInstructionImpl(@Nullable PsiElement anchor) {
        super(anchor);
    }

    @Override
    public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
        // A node not yet joined, or whose successor was replaced with null, contributes nothing.
        if (mySuccessor != null) {
            instructions.add(mySuccessor);
        }
    }

    @Override
    public void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
        if (mySuccessor == oldSuccessor) {
            mySuccessor = newSuccessor;
        }
    }

    @Override
    public final void join(@NotNull PhpInstructionImpl instruction)
    {
        super.join(instruction);
        mySuccessor = instruction;
    }
}
