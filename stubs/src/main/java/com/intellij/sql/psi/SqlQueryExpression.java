// Stand-in for the SQL plug-in's SqlQueryExpression: a query.
package com.intellij.sql.psi;

public interface SqlQueryExpression extends SqlExpression {
}
