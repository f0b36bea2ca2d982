// Stand-in for the SQL plug-in's SqlFunctionCallExpression: a call of a function.
package com.intellij.sql.psi;

import com.intellij.sql.dialects.BuiltinFunction;

public interface SqlFunctionCallExpression extends SqlExpression {
  BuiltinFunction getFunctionDefinition();

  SqlReferenceExpression getNameElement();
}
