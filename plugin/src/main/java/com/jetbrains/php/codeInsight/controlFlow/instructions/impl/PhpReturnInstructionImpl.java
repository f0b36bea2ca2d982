/*
 * Linear node for a return, optionally holding the returned expression as its argument. process
 * dispatches to the processor's return callback; toString appends RETURN and, when an argument
 * exists, its source text, so a bare return prints just RETURN.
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
    public boolean process(@NotNull PhpInstructionProcessor processor) {
        return processor.processReturnInstruction(this);
    }

    @Override
    public String toString() {
        PsiElement argument = getArgument();

        return super.toString() + "    RETURN" + (argument != null ? " " + argument.getText() : "");
    }
}
