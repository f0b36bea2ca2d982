/*
 * Settings contract for extract method, adding output variables and generation options to the
 * function template.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.jetbrains.php.refactoring.PhpFunctionTemplate;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface PhpExtractMethodSettings extends PhpFunctionTemplate<PhpExtractMethodParameterInfo> {
  @NotNull
  Set<CharSequence> getOutputVariables();

  boolean isPassOutputByReference();

  boolean isReplaceBreakContinueWithReturn();

  boolean generatePhpDoc();
}
