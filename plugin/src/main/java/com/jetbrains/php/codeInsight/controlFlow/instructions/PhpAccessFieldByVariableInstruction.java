package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access to a field through a variable: $var->field.
 */
public interface PhpAccessFieldByVariableInstruction extends PhpAccessInstruction {
  @NotNull
  CharSequence getFieldName();

  @Nullable
  CharSequence getVariableName();

  /**
   * The field reference the access stands for; null where no reference is written in the code.
   */
  @Nullable
  default FieldReference getFieldReference() {
    return getAnchor() instanceof FieldReference ? (FieldReference)getAnchor() : null;
  }

  /**
   * Whether both instructions name the same field of the same variable.
   */
  default boolean isSameFieldReference(@NotNull PhpAccessFieldByVariableInstruction instruction) {
    return PhpLangUtil.equalsFieldNames(instruction.getFieldName(), getFieldName())
           && PhpLangUtil.equalsVariableNames(instruction.getVariableName(), getVariableName());
  }
}
