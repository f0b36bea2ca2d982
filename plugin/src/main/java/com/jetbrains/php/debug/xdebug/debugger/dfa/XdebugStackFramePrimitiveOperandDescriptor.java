package com.jetbrains.php.debug.xdebug.debugger.dfa;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scalar (string, bool or number) value of a debugger frame variable as a comparison operand: the
 * PHP literal that the value reads as.
 */
public class XdebugStackFramePrimitiveOperandDescriptor implements PhpDfaDelegateBasedTypeState.PhpComparisonOperandDescriptor {
  private final String myValue;
  private final DbgpProperty myProperty;

  public XdebugStackFramePrimitiveOperandDescriptor(@NotNull String value, @NotNull DbgpProperty property, @NotNull PhpLanguageLevel languageLevel) {
    myValue = value;
    myProperty = property;
  }

  /** The value of an int variable; null for other types or a value out of int range. */
  public @Nullable Integer getIntValue() {
    if (!myProperty.isInt()) return null;
    try {
      return Integer.parseInt(myValue.trim());
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public @Nullable PsiElement getOperand() {
    // A string is written as a single-quoted literal; bools and numbers read as written.
    String literal = myProperty.isString() ? "'" + myValue.replace("\\", "\\\\").replace("'", "\\'") + "'" : myValue;
    Project project = ProjectManager.getInstance().getDefaultProject();
    AssignmentExpression assignment = PhpPsiElementFactory.createPhpPsiFromText(project, AssignmentExpression.class, "$v = " + literal + ";");
    return assignment.getValue();
  }
}
