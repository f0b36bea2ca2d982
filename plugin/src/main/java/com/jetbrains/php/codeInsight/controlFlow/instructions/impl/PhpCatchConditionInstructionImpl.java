/*
 * Models the test of a catch clause as a linear instruction carrying the caught class reference,
 * the bound variable and a boolean outcome. Processors receive it through
 * processCatchConditionInstruction, and toString appends the outcome and a readable condition to
 * the base output.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCatchConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpCatchConditionInstruction {
    private final ClassReference myExceptionType;
    private final Variable myException;
    /**
     * Outcome that this node stands for, returned by getResult and printed before the condition in
     * toString.
     */
    private final boolean myResult;

    public PhpCatchConditionInstructionImpl(@Nullable ClassReference exceptionType, @Nullable Variable exception, boolean result) {
        myExceptionType = exceptionType;
        myException = exception;
        myResult = result;
    }

    @Override
    public ClassReference getExceptionType() {
        return myExceptionType;
    }

    public Variable getException() {
        return myException;
    }

    @NotNull
    protected String getConditionPresentation() {
        return ((myException != null && myException.canReadName()) ? myException.getName() : "null") + " instanceof " +
               (myExceptionType != null ?  myExceptionType.getFQN() : "null");
    }

    @Override
    public boolean getResult() {
        return myResult;
    }

    @Override
    public boolean process(@NotNull PhpInstructionProcessor instructionProcessor) {
        return instructionProcessor.processCatchConditionInstruction(this);
    }

    @Override
    public String toString() {
        return super.toString() + " CATCH CONDITION (" + myResult + ", " + getConditionPresentation() + ")";
    }
}
