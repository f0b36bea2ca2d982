/*
 * Base for instructions with at most one successor, held in mySuccessor and set by join;
 * appendSuccessors reports it only when present.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpLinearInstructionImpl extends PhpInstructionImpl {
    @Nullable
    protected PhpInstructionImpl mySuccessor;

    @Override
    public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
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
    public final void join(@NotNull PhpInstructionImpl instruction) {
        super.join(instruction);
        mySuccessor = instruction;
    }
}
