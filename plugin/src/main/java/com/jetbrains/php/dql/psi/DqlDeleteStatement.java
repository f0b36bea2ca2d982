/*
 * Delete statement node: the delete clause is declared non-null, while the where clause may be
 * null.
 */
package com.jetbrains.php.dql.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DqlDeleteStatement extends DqlElement {
  @NotNull
  DqlDeleteClause getDeleteClause();

  @Nullable
  DqlWhereClause getWhereClause();
}
