// Stand-in for the SQL plug-in's SqlQueryExpression: a query.
package com.intellij.sql.psi;

public interface SqlQueryExpression extends SqlExpression {
  /** The type the SQL support works out for the query (null when it has none; the stand-in works none out). */
  default @org.jetbrains.annotations.Nullable com.intellij.database.types.DasType getDasType() {
    return null;
  }
}
