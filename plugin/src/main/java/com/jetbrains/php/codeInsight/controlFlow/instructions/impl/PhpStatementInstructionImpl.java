/*
 * Linear node tied to a PHP statement, which is both passed to the base as anchor and kept for
 * getStatement. process dispatches to the processor's statement callback.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public class PhpStatementInstructionImpl extends PhpLinearInstructionImpl implements PhpStatementInstruction {
    @NotNull
    final Statement myStatement;

    public PhpStatementInstructionImpl(@NotNull Statement statement) {
        super(statement);
        myStatement = statement;
    }

    @NotNull
    @Override
    public Statement getStatement() {
        return myStatement;
    }

    @Override
    public boolean process(@NotNull PhpInstructionProcessor processor) {
        return processor.processStatementInstruction(this);
    }

    @Override
    public String toString() {
        // Only the first line of the statement text is shown, keeping a multi-line statement to
        // one line of the graph dump.
        String text = StringUtil.splitByLines(myStatement.getText())[0];
        return super.toString() + " statement: " + text;
    }
}
