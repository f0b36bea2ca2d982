package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * A node with any number of successors, where branches fork or join.
 */
public interface PhpHostInstruction extends PhpInstruction {
}
