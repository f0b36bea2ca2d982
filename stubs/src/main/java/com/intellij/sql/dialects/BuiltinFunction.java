// Stand-in for the SQL plug-in's BuiltinFunction: a function a dialect defines.
package com.intellij.sql.dialects;

public interface BuiltinFunction {
  String getName();
}
