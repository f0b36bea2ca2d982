/*
 * Two checks on an assert call: whether it stands inside a PHPUnit test class, and whether it
 * resolves to a method declared in PHPUnit's Assert class, under either its namespaced name or its
 * older underscore name.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Where an assert call stands and what it calls, for the PhpUnit assert inspections.
 */
final class PhpUnitAssertUtil {
  private static final String PHPUNIT_ASSERT_FQN = "\\PHPUnit\\Framework\\Assert";
  /**
   * The older class name; a call that resolves into either class passes.
   */
  private static final String PHPUNIT_OLD_ASSERT_FQN = "\\PHPUnit_Framework_Assert";

  private PhpUnitAssertUtil() {
  }

  static boolean isInsideTestClass(@NotNull MethodReference reference) {
    // The nearest enclosing class is the one tested, so a call outside any class is not inside a
    // test class.
    PhpClass phpClass = PhpPsiUtil.getParentByCondition(reference, true, PhpClass.INSTANCEOF);
    return phpClass != null && PhpUnitUtil.isTestClass(phpClass);
  }

  static boolean isImplementedInPhpUnitAssertClass(@NotNull MethodReference reference) {
    PsiElement resolved = reference.resolve();
    // An unresolved call, or one that resolves to something other than a method, has no containing
    // class and gives false.
    PhpClass containingClass = resolved instanceof Method ? ((Method)resolved).getContainingClass() : null;
    return containingClass != null &&
           (PhpLangUtil.equalsClassNames(containingClass.getFQN(), PHPUNIT_ASSERT_FQN) ||
            PhpLangUtil.equalsClassNames(containingClass.getFQN(), PHPUNIT_OLD_ASSERT_FQN));
  }
}
