package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * Marks the end of a finally block.
 */
public interface PhpFinallyEndInstruction extends PhpHostInstruction {
}
