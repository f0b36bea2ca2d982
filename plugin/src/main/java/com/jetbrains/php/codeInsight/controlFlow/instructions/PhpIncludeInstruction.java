package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * An include or require expression.
 */
public interface PhpIncludeInstruction extends PhpInstruction {
}
