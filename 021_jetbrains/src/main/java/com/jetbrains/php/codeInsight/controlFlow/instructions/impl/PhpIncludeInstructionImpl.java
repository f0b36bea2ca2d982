/*
 * Linear instruction with no state of its own; it routes processors to processIncludeInstruction
 * and tags its debug text with INCLUDE.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpIncludeInstructionImpl extends PhpLinearInstructionImpl implements PhpIncludeInstruction {
    @Override
    public boolean process(@NotNull final PhpInstructionProcessor processor) {
        return processor.processIncludeInstruction(this);
    }

    @Override
    public String toString() {
        return super.toString() + " INCLUDE";
    }
}
