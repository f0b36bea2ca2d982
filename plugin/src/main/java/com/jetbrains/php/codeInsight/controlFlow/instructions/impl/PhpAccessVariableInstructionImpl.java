/*
 * Records an access to a plain variable as a linear step in the control flow graph, with the same
 * "this" handling as the field-by-variable instruction. It dispatches to the processor and prints
 * the access kind with the $-prefixed name. It can also look one level up from the anchor to find
 * the right-hand side of a direct assignment to this variable.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAccessVariableInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessVariableInstruction {
  @NotNull final CharSequence myVariableName;

  public PhpAccessVariableInstructionImpl(@NotNull PhpPsiElement anchor, @NotNull CharSequence variableName, @NotNull Access access) {
    super(anchor, access);
    // Replaces a CharSequence equal to "this" with the literal, so all such names share one
    // String; any other name is kept unchanged.
    myVariableName = StringUtil.equals("this", variableName) ? "this" : variableName;
  }

  @NotNull
  @Override
  public CharSequence getVariableName() {
    return myVariableName;
  }

  @Override
  public String toString() {
    return super.toString() + "    " + getAccess().toString() + " $" + myVariableName;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessVariableInstruction(this);
  }

  /**
   * The value an assignment gives the variable here ($a = value), or null when the access is no
   * such assignment.
   */
  public @Nullable PsiElement getAssignedValue() {
    // Only the direct parent is checked. An anchor nested deeper, such as $x inside $x[0] = v,
    // gives null.
    PsiElement parent = myAnchor.getParent();
    // The anchor must be the assignment's variable side itself. For $b = $a with anchor $a, the
    // anchor is the value, so the result is null; for $a = 5 with anchor $a, it returns the 5.
    if (parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == myAnchor) {
      return ((AssignmentExpression)parent).getValue();
    }
    return null;
  }
}
