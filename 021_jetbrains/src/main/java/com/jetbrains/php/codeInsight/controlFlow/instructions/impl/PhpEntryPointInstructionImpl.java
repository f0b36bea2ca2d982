/*
 * Linear instruction with no state of its own; processors receive it through
 * processEntryPointInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpEntryPointInstructionImpl extends PhpLinearInstructionImpl implements PhpEntryPointInstruction {
    @Override
    public boolean process(@NotNull final PhpInstructionProcessor processor) {
        return processor.processEntryPointInstruction(this);
    }

    @Override
    public String toString() {
        // The label is appended with no separator, giving text such as "(N:0) (P:) (S:1)entry
        // point".
        return super.toString() + "entry point";
    }
}
