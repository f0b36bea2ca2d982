/*
 * Join association path node with a required identification variable and a collection-valued
 * association field that may be null, which callers must check.
 */
package com.jetbrains.php.dql.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DqlJoinAssociationPathExpression extends DqlElement {
  @NotNull
  DqlIdentificationVariable getIdentificationVariable();

  @Nullable
  DqlCollectionValuedAssociationField getCollectionValuedAssociationField();
}
