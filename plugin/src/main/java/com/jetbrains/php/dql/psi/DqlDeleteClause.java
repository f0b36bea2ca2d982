/*
 * Delete clause node whose schema name and alias children are both nullable.
 */
package com.jetbrains.php.dql.psi;

import org.jetbrains.annotations.Nullable;

public interface DqlDeleteClause extends DqlElement {
  @Nullable
  DqlAbstractSchemaName getAbstractSchemaName();

  @Nullable
  DqlAliasIdentificationVariable getAliasIdentificationVariable();
}
