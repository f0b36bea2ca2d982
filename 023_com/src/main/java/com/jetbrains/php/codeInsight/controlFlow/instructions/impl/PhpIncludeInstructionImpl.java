/*
 * Straight-line control-flow node marking an include, with one optional successor from the linear
 * base; process routes it to the processor's include callback and toString appends INCLUDE.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpIncludeInstructionImpl extends PhpLinearInstructionImpl implements PhpIncludeInstruction {

    @Override
    public boolean process(@NotNull PhpInstructionProcessor processor) {
        return processor.processIncludeInstruction(this);
    }

    @Override
    public String toString() {
        return super.toString() + " INCLUDE";
    }
}
