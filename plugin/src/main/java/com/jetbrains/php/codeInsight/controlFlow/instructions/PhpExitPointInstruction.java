package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * The last instruction of every flow.
 */
public interface PhpExitPointInstruction extends PhpInstruction {
}
