/*
 * Ties a flow node to the statement it starts; PhpControlFlow.getInstruction matches such nodes by
 * this statement rather than the anchor.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.Statement;
import org.jetbrains.annotations.NotNull;

/**
 * The start of a statement.
 */
public interface PhpStatementInstruction extends PhpInstruction {
  @NotNull
  Statement getStatement();
}
