/*
 * Validates a new method name, first as an identifier and then against the methods the class
 * declares itself. It returns a bundle message on failure or null when the name is free.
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

  /**
   * With no old method, every own method already named newName is a conflict.
   */
  public PhpMethodConflictDetector(@Nullable PhpClass aClass) {
    myClass = aClass;
    myOldMethod = null;
  }

  @Override
  public String findConflicts(@NotNull String newName) {
    if (!PhpNameUtil.isValidMethodName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }

    // With no class, only the identifier check applies. The old method is excluded so that keeping
    // its current name is not reported.
    Method methodByName = myClass == null ? null : myClass.findOwnMethodByName(newName);
    if (methodByName != null && methodByName != myOldMethod) {
      return PhpBundle.message("conflict.method.with.same.name.already.exists");
    }

    return null;
  }
}
