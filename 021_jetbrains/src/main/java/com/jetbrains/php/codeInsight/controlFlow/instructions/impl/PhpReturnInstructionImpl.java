/*
 * Instruction for a return, carrying an optional PSI argument handed to
 * PhpInstructionWithArgument; processors reach it through processReturnInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReturnInstructionImpl extends PhpInstructionWithArgument implements PhpReturnInstruction {
    public PhpReturnInstructionImpl(@Nullable PsiElement argument) {
        super(argument);
    }

    @Override
    public boolean process(@NotNull final PhpInstructionProcessor processor) {
        return processor.processReturnInstruction(this);
    }

    @Override
    public String toString() {
        PsiElement argument = getArgument();
        // With argument text $x the output ends in " RETURN $x"; with no argument it ends in "
        // RETURN".
        return super.toString() + " RETURN" + (argument != null ? " " + argument.getText() : "");
    }
}
