/*
 * Records one access to a field reference as a control-flow instruction that carries a field name
 * and a variable name, alongside the anchor element and access kind kept by the base class.
 * process hands the instance to the processor's field-by-variable method, so each processor picks
 * its handling by instruction type. toString renders all of this for debugging dumps.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.lang.psi.elements.FieldReference;

import org.jetbrains.annotations.NotNull;

public class PhpAccessFieldByVariableInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessFieldByVariableInstruction {
  @NotNull private final CharSequence myFieldName;
  @NotNull private final CharSequence myVariableName;

  public PhpAccessFieldByVariableInstructionImpl(@NotNull CharSequence fieldName,
                                                 @NotNull CharSequence variableName,
                                                 @NotNull FieldReference anchor,
                                                 @NotNull Access access) {
    super(anchor, access);
    myFieldName = fieldName;
    myVariableName = variableName;
  }

  @Override
  @NotNull
  public CharSequence getFieldName() {
    return myFieldName;
  }

  @Override
  @NotNull
  public CharSequence getVariableName() {
    return myVariableName;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessFieldByVariableInstruction(this);
  }

  @Override
  public String toString() {
    // With field name a and variable name b, the text ends with " FIELD REFERENCE a BY VARIABLE
    // b", after the base text and the access kind.
    return super.toString() + " " + getAccess().toString() + " FIELD REFERENCE " + getFieldName() + " BY VARIABLE " + getVariableName();
  }
}
