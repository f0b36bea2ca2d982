/*
 * Common base for control-flow instructions: it holds the instruction number and the predecessor
 * list, and leaves successor storage to subclasses through appendSuccessors and replaceSuccessor.
 * join adds this instruction to the target's predecessors, and subclasses extend it to record the
 * successor side. process dispatches to a processor method, and toString prints number,
 * predecessors and successors.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInstructionImpl implements PhpInstruction {
    /**
     * Public and mutable; num() reports it and toString prints it.
     */
    public int myNumber;
    @NotNull
    private ArrayList<PhpInstruction> myPredecessors = new ArrayList<PhpInstruction>();

    @Override
    public abstract void appendSuccessors(@NotNull Collection<PhpInstruction> instructions);

    @Override
    @NotNull
    public final Collection<PhpInstruction> getPredecessors() {
        // Returns the live list, so join and other callers change it in place.
        return myPredecessors;
    }

    @Override
    public final int num() {
        return myNumber;
    }

    /**
     * Добавляет указанную инструкцию как потомка.
     *
     * @param instruction новая инструкция.
     */
    public void join(@NotNull PhpInstructionImpl instruction) {
        // The host and linear subclasses record the successor side after calling this.
        instruction.getPredecessors().add(this);
    }

    public abstract void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor);

    @Override
    public boolean process(@NotNull final PhpInstructionProcessor processor) {
        // Subclasses override this to call their own processor method; the processor's boolean is
        // passed back unchanged.
        return processor.processInstruction(this);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example: number 3 with predecessors 2 and 1 and successor 4 prints "(N:3) (P:1,2)
        // (S:4)".
        builder.append("(N:").append(num()).append(") ");
        builder.append("(P:").append(getNumbers(getPredecessors())).append(") ");
        Collection<PhpInstruction> list = new ArrayList<PhpInstruction>();
        appendSuccessors(list);
        builder.append("(S:").append(getNumbers(list)).append(")");
        return builder.toString();
    }

    private static String getNumbers(@NotNull Collection<PhpInstruction> predecessors) {
        StringBuilder builder = new StringBuilder();
        int[] predNums = new int[predecessors.size()];
        int curPred = 0;
        for (PhpInstruction predecessor : predecessors) {
            predNums[curPred] = predecessor.num();
            ++curPred;
        }
        // Sorting makes the output independent of collection order; an empty collection gives an
        // empty string.
        Arrays.sort(predNums);

        for (int j = 0, predNumsLength = predNums.length; j < predNumsLength; ++j) {
            if (j != 0) {
                builder.append(",");
            }
            builder.append(predNums[j]);
        }
        return builder.toString();
    }
}
