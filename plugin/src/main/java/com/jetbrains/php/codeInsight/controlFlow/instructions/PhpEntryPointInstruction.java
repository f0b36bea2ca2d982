package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * The first instruction of every flow.
 */
public interface PhpEntryPointInstruction extends PhpInstruction {
}
