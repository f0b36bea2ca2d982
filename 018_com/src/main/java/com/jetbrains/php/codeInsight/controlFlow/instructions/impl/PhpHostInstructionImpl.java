/*
 * Represents a control-flow node that can branch to any number of successors and keeps both
 * directions of each edge in step. Calling join registers this node as a predecessor of the target
 * and also records the target as a successor. That successor list is what appendSuccessors,
 * getSuccessors and toString expose.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpHostInstructionImpl extends PhpInstructionImpl implements PhpHostInstruction {
    /**
     * Successors in the order they were joined; a target joined twice appears twice, and
     * replaceSuccessor may store null in place of a replaced entry.
     */
    private List<PhpInstruction> mySuccessors = new SmartList<PhpInstruction>();

    @Override
    public void join(@NotNull PhpInstructionImpl instruction) {
        super.join(instruction);
        mySuccessors.add(instruction);
    }

    @Override
    public void appendSuccessors(@NotNull Collection<PhpInstruction> successors) {
        successors.addAll(mySuccessors);
    }

    @Override
    public void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
        int size = mySuccessors.size();
        for (int i = 0; i < size; i++) {
            if (mySuccessors.get(i) == oldSuccessor) {
                mySuccessors.set(i, newSuccessor);
            }
        }
    }


    @Override
    public String toString() {
        return super.toString() + " HOST";
    }

    @Override
    public Collection<PhpInstruction> getSuccessors() {
        return mySuccessors;
    }
}
