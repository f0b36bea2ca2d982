/*
 * Linear instruction with no state of its own; it only routes processors to
 * processExitPointInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpExitPointInstructionImpl extends PhpLinearInstructionImpl implements PhpExitPointInstruction {
    @Override
    public boolean process(@NotNull final PhpInstructionProcessor processor) {
        return processor.processExitPointInstruction(this);
    }

    @Override
    public String toString() {
        // No separator precedes the label, giving text such as "(N:9) (P:8) (S:)exit point".
        return super.toString() + "exit point";
    }
}
