/*
 * Checks a proposed method name against the methods of one class. findConflicts first rejects
 * names that are not valid method identifiers. It then looks up a method with that name through
 * findOwnMethodByName on the class. A match is a conflict unless it is the method being renamed.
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
   * Used when there is no existing method, so any method with the name is a conflict. A null class
   * skips the lookup and only checks the identifier.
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
    final Method methodByName = myClass != null ? myClass.findOwnMethodByName(newName) : null;
    if (methodByName != null && methodByName != myOldMethod) {
      return PhpBundle.message("conflict.method.with.same.name.already.exists");
    }

    return null;
  }
}
