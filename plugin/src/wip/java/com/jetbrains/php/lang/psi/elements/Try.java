package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A try statement with its catch and finally clauses.
 */
public interface Try extends Statement {
  @Nullable Statement getStatement();

  Catch @NotNull [] getCatchClauses();

  @Nullable Finally getFinallyBlock();
}
