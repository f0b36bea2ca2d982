package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An if statement with its elseif and else branches.
 */
public interface If extends ControlStatement {
  ElseIf @NotNull [] getElseIfBranches();

  @Nullable Else getElseBranch();

  Condition<PsiElement> INSTANCEOF = element -> element instanceof If;
}
