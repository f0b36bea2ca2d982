/*
 * Instruction that can have any number of successors, kept in insertion order in mySuccessors.
 * join, appendSuccessors and replaceSuccessor all work on that list, while predecessors stay in
 * the inherited list.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHostInstructionImpl extends PhpInstructionImpl implements PhpHostInstruction {
    protected ArrayList<PhpInstruction> mySuccessors = new ArrayList<PhpInstruction>();

    @Override
    public void join(@NotNull PhpInstructionImpl instruction) {
        super.join(instruction);
        // Unlike the linear form, earlier successors are kept, so joining the same instruction
        // twice stores it twice.
        mySuccessors.add(instruction);
    }

    @Override
    public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
        instructions.addAll(mySuccessors);
    }

    @Override
    public void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, mySuccessorsSize = mySuccessors.size(); i< mySuccessorsSize; i++){
            PhpInstruction instruction = mySuccessors.get(i);
            if (instruction == oldSuccessor) {
                mySuccessors.set(i, newSuccessor);
            }
        }
    }

    @Override
    public String toString() {
        return super.toString() + " HOST";
    }
}
