package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A try statement with its catch and finally clauses.
 */
public interface Try extends Statement {
  @Nullable Statement getStatement();

  Catch @NotNull [] getCatchClauses();

  default @Nullable Finally getFinallyBlock() {
    return PsiTreeUtil.getChildOfType(this, Finally.class);
  }
}
