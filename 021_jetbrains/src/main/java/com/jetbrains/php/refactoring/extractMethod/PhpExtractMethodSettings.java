/*
 * Gives a read-only view of the user's choices for an extracted method: its name, parameters,
 * output variables and visibility, plus flags for static, by-reference output, break/continue
 * replacement and PhpDoc generation.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.jetbrains.php.lang.psi.elements.PhpModifier;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface PhpExtractMethodSettings {

  @NotNull
  String getName();

  @NotNull
  List<PhpExtractMethodParameterInfo> getParameters();

  @NotNull
  Set<String> getOutputVariables();

  @NotNull
  PhpModifier.Access getVisibility();

  boolean isDeclareStatic();

  boolean isPassOutputByReference();

  boolean isReplaceBreakContinueWithReturn();

  boolean generatePhpDoc();
}
