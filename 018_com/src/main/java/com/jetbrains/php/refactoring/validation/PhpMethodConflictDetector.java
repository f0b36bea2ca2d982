/*
 * Checks a proposed method name against one class. An invalid identifier is an error, and so is
 * another method of that name found by findOwnMethodByName. One constructor serves renaming an
 * existing method; the other serves adding a method to a class, which may be null.
 */
package com.jetbrains.php.refactoring.validation;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpNameUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodConflictDetector implements PhpNameConflictDetector {

  private final PhpClass myClass;
  private final Method myOldMethod;

  public PhpMethodConflictDetector(@NotNull Method oldMethod) {
    myClass = oldMethod.getContainingClass();
    myOldMethod = oldMethod;
  }

  public PhpMethodConflictDetector(@Nullable PhpClass clazz) {
    myClass = clazz;
    myOldMethod = null;
  }

  @Override
  public String findConflicts(@NotNull String newName) {
    if (!PhpNameUtil.isValidMethodName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }

    // With no class, only the identifier check applies.
    Method methodByName = myClass == null ? null : myClass.findOwnMethodByName(newName);
    // Matching the method being renamed is not a conflict. With the class-only constructor
    // myOldMethod is null, so any match conflicts.
    if (methodByName == null || methodByName == myOldMethod) {
      return null;
    }
    return PhpBundle.message("conflict.method.with.same.name.already.exists");
  }
}
