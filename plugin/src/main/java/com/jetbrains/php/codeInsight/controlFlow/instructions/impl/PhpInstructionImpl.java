/*
 * Base for the control-flow instructions in this package: it holds the instruction number, the
 * predecessor list, the anchor element and links the flow builder sets, such as the finally host,
 * the loop-skip predecessor and ambiguous-condition instructions. Subclasses supply successor
 * edges through appendSuccessors. Reachability spreads forward through join, which records the
 * predecessor edge and updates the target's status in one step. toString renders the numbered
 * edges for debugging dumps.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.elements.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInstructionImpl implements PhpInstruction {
    /**
     * Being a HashSet, adding the same instruction twice keeps only one copy.
     */
    private final Collection<PhpInstruction> myAmbiguousConditionsInstructions = new HashSet<>();
    /**
     * Assigned from outside this class; num and toString read it, and toString treats neighbours
     * in straight-line order as differing by one.
     */
    public int myNumber;
    private final @NotNull List<PhpInstruction> myPredecessors = new SmartList<>();
    /**
     * null means the instruction was never joined and counts as reachable; only join moves it to
     * UNREACHABLE or UNKNOWN.
     */
    private ReachabilityStatus myReachabilityStatus = null;
    private boolean myTerminatesAfterFinally;
    private PhpFinallyHostInstruction myFinallyHost;
    private PhpControlFlowBuilder.PhpSkippedLoopInstruction mySkipLoopPredecessor;
    protected @Nullable PsiElement myAnchor;

    protected PhpInstructionImpl() {
        this(null);
    }

    protected PhpInstructionImpl(@Nullable PsiElement anchor) {
        myAnchor = anchor;
    }

    @Override
    public final @NotNull List<PhpInstruction> getPredecessors() {
        return myPredecessors;
    }

    @Override
    public final int num() {
        return myNumber;
    }

    public void join(@NotNull PhpInstructionImpl instruction) {
        // The status only moves one way. A target that is not yet UNKNOWN becomes UNREACHABLE if
        // the new predecessor is unreachable, and UNKNOWN otherwise, and it never leaves UNKNOWN.
        // A target therefore stays unreachable only while every joined predecessor is unreachable;
        // joins from an unreachable instruction and then a reachable one end at UNKNOWN.
        if (instruction.myReachabilityStatus != ReachabilityStatus.UNKNOWN) {
            if (this.isUnreachable()) {
                instruction.myReachabilityStatus = ReachabilityStatus.UNREACHABLE;
            } else {
                instruction.myReachabilityStatus = ReachabilityStatus.UNKNOWN;
            }
        }

        // The edge is recorded whatever the status, so unreachable predecessors still appear in
        // getPredecessors.
        instruction.getPredecessors().add(this);
    }

    public boolean isUnreachable() {
        return myReachabilityStatus == ReachabilityStatus.UNREACHABLE;
    }

    public void setTerminatesAfterFinally() {
        myTerminatesAfterFinally = true;
    }

    public boolean isTerminatesAfterFinally() {
        return myTerminatesAfterFinally;
    }

    public void setSkipLoopPredecessor(PhpControlFlowBuilder.PhpSkippedLoopInstruction instruction) {
        mySkipLoopPredecessor = instruction;
    }

    public PhpControlFlowBuilder.PhpSkippedLoopInstruction getSkipLoopPredecessor() {
        return mySkipLoopPredecessor;
    }

    /**
     * Replaces a successor
     *
     * @param oldSuccessor Target successor
     * @param newSuccessor Replace value
     */
    public abstract void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor);

    @Override
    public boolean process(final @NotNull PhpInstructionProcessor processor) {
        return processor.processInstruction(this);
    }

    private enum ReachabilityStatus {
        UNREACHABLE,
        UNKNOWN
    }


    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        // A single predecessor numbered myNumber - 1 prints blank, no predecessors prints "-", and
        // anything else prints a sorted list; for example, instruction 5 with predecessors 7 and 2
        // shows "p:2,7".
        String preds = getNumbers(getPredecessors(), myNumber - 1);
        if (preds == null) preds = "";
        else if (preds.isEmpty()) preds = "-";

        final Collection<PhpInstruction> successors = getSuccessors();
        String succs = getNumbers(successors, myNumber + 1);
        if (succs == null) succs = "";
        else if (succs.isEmpty()) succs = "-";

        // Five-wide left-justified columns keep dumps aligned; instruction 12 reached only from 11
        // and with no successors prints "p:      s:-     12:".
        builder.append(String.format("p:%-5s s:%-5s %2s:", preds, succs, num()));
        return builder.toString();
    }

    @Override
    public abstract void appendSuccessors(@NotNull Collection<PhpInstruction> successors);

    public @NotNull Collection<PhpInstruction> getSuccessors() {
        final Collection<PhpInstruction> successors = new ArrayList<>();
        // A new list is built on every call, so callers may change it without affecting the
        // instruction, but each call repeats the subclass work.
        appendSuccessors(successors);
        return successors;
    }

    private static String getNumbers(
            @NotNull Collection<PhpInstruction> predecessors,
            int expectedNumber) {
        // null marks the straight-line case so toString can leave it blank, distinct from the
        // empty string an empty collection yields.
        if (predecessors.size() == 1 && (predecessors.iterator().next()).num() == expectedNumber) return null;
        final StringBuilder builder = new StringBuilder();

        final int[] predNums = new int[predecessors.size()];
        int curPred = 0;
        for (PhpInstruction predecessor : predecessors) {
            predNums[curPred] = predecessor.num();
            ++curPred;
        }

        Arrays.sort(predNums);
        for (int i = 0; i < predNums.length; i++) {
            if (i != 0) builder.append(",");
            builder.append(predNums[i]);
        }
        return builder.toString();
    }

    public Collection<PhpInstruction> getAmbiguousConditionsInstructions() {
        return myAmbiguousConditionsInstructions;
    }

    public void addAmbiguousInstructions(Collection<PhpInstruction> ambiguousInstructions) {
        myAmbiguousConditionsInstructions.addAll(ambiguousInstructions);
    }

    /**
     * Closures declared right after this instruction; the flow builder records none.
     */
    public @NotNull List<Function> getClosuresAfter() {
        return Collections.emptyList();
    }

    /**
     * The host of the finally block holding this instruction, as the flow builder records it.
     */
    public @Nullable PhpFinallyHostInstruction getContainingBlockFinallyHostInstruction() {
        return myFinallyHost;
    }

    public void setContainingBlockFinallyHostInstruction(@Nullable PhpFinallyHostInstruction host) {
        myFinallyHost = host;
    }

    @Override
    public @Nullable PsiElement getAnchor() {
        return myAnchor;
    }
}
