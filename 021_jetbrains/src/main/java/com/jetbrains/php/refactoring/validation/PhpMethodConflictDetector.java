/*
 * Checks a proposed method name against one class: the name must be a valid method identifier, and
 * the class's findOwnMethodByName lookup must not return a method other than the one being
 * renamed.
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
   * With this constructor there is no old method, so any method found under the name is a
   * conflict; a null class leaves only the identifier check.
   */
  public PhpMethodConflictDetector(@Nullable PhpClass clazz) {
    myClass = clazz;
    myOldMethod = null;
  }

  @Override
  public String findConflicts(@NotNull String newName) {
    if (!PhpNameUtil.isValidMethodName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }
    Method methodByName = myClass == null ? null : myClass.findOwnMethodByName(newName);
    if (methodByName != null && methodByName != myOldMethod) {
      return PhpBundle.message("conflict.method.with.same.name.already.exists");
    }
    return null;
  }


}
