/*
 * Linear control-flow instruction that pairs an optional PSI condition with a boolean result, both
 * fixed at construction and read through getCondition and getResult. Processors reach it through
 * processConditionInstruction, and its debug text adds both values after the common numbering
 * prefix.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpConditionInstruction {
    @Nullable
    private final PsiElement myCondition;
    private final boolean myResult;

    public PhpConditionInstructionImpl(@Nullable PsiElement condition, boolean result) {
        myCondition = condition;
        myResult = result;
    }

    @Nullable
    @Override
    public PsiElement getCondition() {
        return myCondition;
    }

    @Override
    public boolean getResult() {
        return myResult;
    }

    @Override
    public boolean process(@NotNull final PhpInstructionProcessor processor) {
        return processor.processConditionInstruction(this);
    }

    @Override
    public String toString() {
        // With result true and condition text $a > 0 this yields text such as "(N:4) (P:3) (S:5)
        // CONDITION (true, $a > 0)".
        return super.toString() + " CONDITION (" + myResult + ", " + getConditionPresentation() + ")";
    }

    @NotNull
    protected String getConditionPresentation() {
        String s = myCondition != null ? myCondition.getText() : "null";
        return s;
    }
}
