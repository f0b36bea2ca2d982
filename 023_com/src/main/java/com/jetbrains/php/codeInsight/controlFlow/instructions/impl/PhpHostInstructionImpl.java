/*
 * Control-flow instruction that can fan out to any number of successors, kept in an ordered list
 * that each join call extends. The base join records this instruction as a predecessor of the
 * target, so every edge is stored on both ends. replaceSuccessor rewrites matching list slots in
 * place, and toString tags the node as HOST.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHostInstructionImpl extends PhpInstructionImpl implements PhpHostInstruction {
    /**
     * Successors in join order; a target joined twice appears twice.
     */
    protected List<PhpInstruction> mySuccessors = new SmartList<>();

    @Override
    public void join(@NotNull PhpInstructionImpl instruction) {
        // Each host instruction can have several successors
        super.join(instruction);
        mySuccessors.add(instruction);
    }

    @Override
    public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
        instructions.addAll(mySuccessors);
    }

    @Override
    public void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
        final int mySuccessorsSize = mySuccessors.size();
        for (int i = 0; i < mySuccessorsSize; i++) {
            // Identity comparison, so every slot holding that object is replaced, not only the
            // first.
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
