// Stand-in for the SQL plug-in's SqlFunctionDefinition: a built-in function with its prototypes.
package com.intellij.sql.dialects.functions;

import com.intellij.sql.dialects.BuiltinFunction;

public interface SqlFunctionDefinition extends BuiltinFunction {
  interface Prototype {
    int getPrototypeId();

    SqlFunctionDefinition getFunction();
  }

  String getAliasedFunction();
}
