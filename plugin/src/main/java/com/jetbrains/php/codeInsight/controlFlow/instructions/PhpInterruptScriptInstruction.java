package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * die/exit and other calls that stop the script.
 */
public interface PhpInterruptScriptInstruction extends PhpInstruction {
}
