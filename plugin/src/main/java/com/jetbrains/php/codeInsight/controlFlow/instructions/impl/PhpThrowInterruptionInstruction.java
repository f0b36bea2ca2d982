package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

/**
 * An instruction after which the flow ends by a throw; walks that ask for it stop here.
 */
public interface PhpThrowInterruptionInstruction extends PhpInstruction {
}
