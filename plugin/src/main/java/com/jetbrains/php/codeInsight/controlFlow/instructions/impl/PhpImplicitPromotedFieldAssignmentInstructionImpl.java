/*
 * Represents the implicit write to $this->name performed by a constructor parameter that declares
 * a property, so field-access analyses see an assignment that has no assignment expression in the
 * source. The parameter is the anchor and the access is always a write. The field name comes from
 * the parameter, and the receiver variable is fixed to "this".
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Parameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImplicitPromotedFieldAssignmentInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessFieldByVariableInstruction {
  @NotNull
  @NlsSafe
  private final CharSequence myName;

  public PhpImplicitPromotedFieldAssignmentInstructionImpl(@NotNull Parameter parameter) {
    super(parameter, PhpAccessInstruction.Access.WRITE_ACCESS);
    myName = parameter.getNameCS();
  }

  @Override
  public @NotNull CharSequence getFieldName() {
    return myName;
  }

  @Override
  public @Nullable CharSequence getVariableName() {
    return "this";
  }

  @Override
  public boolean isSameFieldReference(@NotNull PhpAccessFieldByVariableInstruction instruction) {
    // Two instructions match only when both the field name and the receiver name agree, so this
    // write matches accesses to the same field through $this but not through another variable.
    return PhpLangUtil.equalsFieldNames(instruction.getFieldName(), getFieldName())
           && PhpLangUtil.equalsVariableNames(instruction.getVariableName(), getVariableName());
  }

  @Override
  public @Nullable FieldReference getFieldReference() {
    return null;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessFieldByVariableInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + "    PROMOTED FIELD WRITE " + getFieldName();
  }
}
