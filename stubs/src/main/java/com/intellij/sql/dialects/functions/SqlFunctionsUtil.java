// Stand-in for the SQL plug-in's SqlFunctionsUtil: which prototype of a function a call uses.
package com.intellij.sql.dialects.functions;

import com.intellij.openapi.util.Key;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlFunctionCallExpression;

public final class SqlFunctionsUtil {
  private static final Key<SqlFunctionDefinition.Prototype> EXPLICIT_PROTOTYPE = Key.create("EXPLICIT_PROTOTYPE");

  private SqlFunctionsUtil() {
  }

  /** The stand-in cannot match arguments, so only a prototype set explicitly is known. */
  public static SqlFunctionDefinition.Prototype chooseTheBestPrototype(SqlFunctionCallExpression call, boolean strict) {
    return call.getUserData(EXPLICIT_PROTOTYPE);
  }

  public static void setExplicitPrototype(SqlExpression expression, SqlFunctionDefinition.Prototype prototype) {
    expression.putUserData(EXPLICIT_PROTOTYPE, prototype);
  }
}
