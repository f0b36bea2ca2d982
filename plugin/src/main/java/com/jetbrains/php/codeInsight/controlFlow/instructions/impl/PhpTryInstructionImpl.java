/*
 * Represents a try statement whose successors are the inherited ones plus every catch target host.
 * Because the constructor adds this node to each target's predecessor list, the reverse edges
 * exist as soon as it is built, without any join call.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpTryInstruction;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpTryInstructionImpl extends PhpStatementInstructionImpl implements PhpTryInstruction {
    /**
     * Stored as given, not copied, so later changes to the caller's list alter the successors
     * reported.
     */
    private final List<PhpHostInstruction> myCatchTargets;


    public PhpTryInstructionImpl(@NotNull Statement statement, @NotNull List<PhpHostInstruction> catchTargets) {
        super(statement);
        myCatchTargets = catchTargets;
        for (PhpHostInstruction instruction : catchTargets) {
            Collection<PhpInstruction> predecessors = instruction.getPredecessors();
            predecessors.add(this);
        }
    }

    @Override
    public void appendSuccessors(@NotNull Collection<PhpInstruction> successors) {
        super.appendSuccessors(successors);
        successors.addAll(myCatchTargets);
    }
}
