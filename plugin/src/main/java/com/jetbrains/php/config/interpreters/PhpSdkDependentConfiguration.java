package com.jetbrains.php.config.interpreters;

/** A configuration bound to one PHP interpreter, named by the interpreter's id. */
public interface PhpSdkDependentConfiguration {
  String getInterpreterId();

  void setInterpreterId(String interpreterId);
}
