package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * The start of a try statement, linked to its catch hosts.
 */
public interface PhpTryInstruction extends PhpStatementInstruction {
}
