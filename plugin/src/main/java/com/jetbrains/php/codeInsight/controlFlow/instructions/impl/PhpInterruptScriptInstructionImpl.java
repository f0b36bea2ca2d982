/*
 * Linear node for script-terminating constructs whose label reads DIE/EXIT/ASSERT; process hands
 * it to the processor's interrupt-script callback, and its one optional successor comes from the
 * linear base.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpInterruptScriptInstructionImpl extends PhpLinearInstructionImpl implements PhpInterruptScriptInstruction {

    @Override
    public boolean process(@NotNull PhpInstructionProcessor processor) {
        return processor.processInterruptScriptInstruction(this);
    }

    @Override
    public String toString() {
        return super.toString() + " DIE/EXIT/ASSERT";
    }
}
