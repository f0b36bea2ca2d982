package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A foreach loop.
 */
public interface ForeachStatement extends ControlStatement {
  @Nullable PhpPsiElement getArray();

  @Nullable Variable getKey();

  @Nullable Variable getValue();

  /** The expression after "as" that receives each value (a variable, list() or array destructuring). */
  @Nullable PhpExpression getValueExpression();

  @NotNull List<Variable> getVariables();

  Condition<PsiElement> INSTANCEOF = element -> element instanceof ForeachStatement;
}
