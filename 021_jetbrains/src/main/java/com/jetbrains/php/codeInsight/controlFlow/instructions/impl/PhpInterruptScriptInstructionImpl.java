/*
 * Linear instruction with no state of its own; it routes processors to
 * processInterruptScriptInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * Инструкция завершения скрипта через exit() или die().
 */
public class PhpInterruptScriptInstructionImpl extends PhpLinearInstructionImpl implements PhpInterruptScriptInstruction {
    @Override
    public boolean process(@NotNull final PhpInstructionProcessor processor) {
        return processor.processInterruptScriptInstruction(this);
    }

    @Override
    public String toString() {
        // Example output: "(N:7) (P:6) (S:8) DIE/EXIT", the successor part depending on what this
        // instruction was joined to.
        return super.toString() + " DIE/EXIT";
    }
}
