package com.jetbrains.php.refactoring.extractClass;

import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A top-level function of the file offered for extraction into a new class; the dialog lists it
 * under its name.
 */
public class PhpFunctionInfo extends MemberInfoBase<Function> {
  public PhpFunctionInfo(@NotNull Function function) {
    super(function);
    displayName = function.getName();
  }
}
