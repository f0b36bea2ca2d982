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

  @NotNull List<Variable> getVariables();

  Condition<PsiElement> INSTANCEOF = element -> element instanceof ForeachStatement;
}
