/*
 * Linear instruction that wraps one non-null PSI Statement, fixed at construction and exposed
 * through getStatement; processors reach it through processStatementInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public class PhpStatementInstructionImpl extends PhpLinearInstructionImpl implements PhpStatementInstruction {
    @NotNull
    final Statement myStatement;

    public PhpStatementInstructionImpl(@NotNull Statement statement) {
        myStatement = statement;
    }

    @Override
    @NotNull
    public Statement getStatement() {
        return myStatement;
    }

    @Override
    public boolean process(@NotNull final PhpInstructionProcessor processor) {
        return processor.processStatementInstruction(this);
    }

    @Override
    public String toString() {
        // The statement part is the Statement's own toString, not its source text as the condition
        // and return instructions print.
        return super.toString() + " statement: " + myStatement;
    }
}
