/*
 * Access instruction for a field reference that carries only a field name, with no variable name,
 * anchored on a FieldReference. process dispatches to the processor's object-context field method,
 * so processors can tell this case apart from the by-variable field instruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.lang.psi.elements.FieldReference;

import org.jetbrains.annotations.NotNull;

public class PhpAccessFieldInObjectContextInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessFieldInObjectContextInstruction {
  @NotNull private final CharSequence myFieldName;

  public PhpAccessFieldInObjectContextInstructionImpl(@NotNull CharSequence fieldName,
                                                      @NotNull FieldReference anchor,
                                                      @NotNull Access access) {
    super(anchor, access);
    myFieldName = fieldName;
  }

  @Override
  @NotNull
  public CharSequence getFieldName() {
    return myFieldName;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessFieldInObjectContextInstruction(this);
  }

  @Override
  public String toString() {
    // For field name f, the text ends with " FIELD REFERENCE IN OBJECT CONTEXT f" after the access
    // kind.
    return super.toString() + " " + getAccess().toString() + " FIELD REFERENCE IN OBJECT CONTEXT " + getFieldName();
  }
}
