/*
 * Abstract base for control-flow instructions that holds the instruction's number and its
 * predecessor list, while subclasses own the successors. join adds this instruction to the
 * target's predecessors, and subclasses extend it to store the forward edge. toString prints a
 * compact graph line from both sides, hiding an edge list when it is just the single neighbour
 * numbered one apart.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInstructionImpl implements PhpInstruction {
    /**
     * Position in the flow; num widens it to int, and toString compares neighbours against it plus
     * or minus one.
     */
    public short myNumber;

    @NotNull
    private final List<PhpInstruction> myPredecessors = new SmartList<>();

    @Override
    public abstract void appendSuccessors(@NotNull Collection<PhpInstruction> instructions);

    @Override
    @NotNull
    public final Collection<PhpInstruction> getPredecessors() {
        return myPredecessors;
    }

    @Override
    public final int num() {
        return myNumber;
    }

    public void join(@NotNull PhpInstructionImpl instruction) {
        instruction.getPredecessors().add(this);
    }

    public abstract void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor);

    @Override
    public boolean process(@NotNull PhpInstructionProcessor processor) {
        return processor.processInstruction(this);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // null means the only predecessor is the previous instruction, printed as blank; an empty
        // string means no predecessors, printed as '-'.
        String preds = getNumbers(getPredecessors(), myNumber - 1);
        if (preds == null) {
            preds = "";
        }
        else if (preds.isEmpty()) {
            preds = "-";
        }
        Collection<PhpInstruction> successors = new ArrayList<PhpInstruction>();
        appendSuccessors(successors);
        String succs = getNumbers(successors, myNumber + 1);
        if (succs == null) {
            succs = "";
        }
        else if (succs.isEmpty()) {
            succs = "-";
        }

        result.append(String.format("p:%-5s s:%-5s %2s:", preds, succs, num()));

        return result.toString();
    }

    private static String getNumbers(@NotNull Collection<PhpInstruction> predecessors, int number) {
        // Example: instruction 5 with successor list {6} returns null; {7,2} returns "2,7" after
        // sorting; an empty list returns "".
        if (predecessors.size() == 1 && predecessors.iterator().next().num() == number) return null;

        StringBuilder result = new StringBuilder();
        int[] nums = new int[predecessors.size()];
        int i = 0;
        for (PhpInstruction pred : predecessors) {
            nums[i++] = pred.num();
        }
        Arrays.sort(nums);

        for(int k = 0;  k < nums.length; k++) {
            if (k != 0) result.append(",");
            result.append(nums[k]);
        }
        return result.toString();
    }
}
