/*
 * Records a read or write of a field through a named variable, such as $obj->field, as a linear
 * access step. Besides the anchor field reference and access kind from the parent, it keeps the
 * field name and the variable name. process dispatches to the processor's field-by-variable
 * callback. toString prints the access kind, the field after "->" and the variable after "$".
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.text.StringUtil;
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
    // A name equal to "this" is stored as the String literal, so every such instruction holds the
    // same constant rather than the CharSequence it was given. Other names are kept as passed.
    myVariableName = StringUtil.equals("this", variableName) ? "this" : variableName;
  }

  @NotNull
  @Override
  public CharSequence getFieldName() {
    return myFieldName;
  }

  @NotNull
  @Override
  public CharSequence getVariableName() {
    return myVariableName;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessFieldByVariableInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + "    " + getAccess().toString() + " FIELD REFERENCE ->" + getFieldName() + " BY $" + getVariableName();
  }
}
