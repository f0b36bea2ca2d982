/*
 * Marks where a control flow graph begins; it has no source element and only dispatches to the
 * entry-point callback.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpEntryPointInstructionImpl extends PhpLinearInstructionImpl implements PhpEntryPointInstruction {
  public PhpEntryPointInstructionImpl() {
    // A null anchor, since the entry has no source element.
    super(null);
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processEntryPointInstruction(this);
  }

  public String toString() {
    // The label is appended without a separating space.
    return super.toString() + "entry point";
  }
}
