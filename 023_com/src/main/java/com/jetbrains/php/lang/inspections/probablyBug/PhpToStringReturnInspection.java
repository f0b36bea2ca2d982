/*
 * Flags a __toString() method whose return type does not admit string, and puts the report on the
 * method's name.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpToStringReturnInspection extends PhpInspection {

  private static final String DESCRIPTION_TEMPLATE = "__toString method must return a string";

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        if (PhpLangUtil.equalsMethodNames(method.getNameCS(), "__toString")) {
          PhpClass aClass = method.getContainingClass();
          PhpType type = method.getType().global(holder.getProject());

          // Skipped are methods outside a class, methods in abstract classes or traits, and
          // methods whose type is undefined. A type passes when string is a subtype of it, so a
          // method typed string passes, while one typed only int is reported.
          if (aClass == null || aClass.isAbstract() || aClass.isTrait() || type.isUndefined() || PhpType.isSubType(PhpType.STRING, type)) {
            return;
          }


          PsiElement namePsiElement = method.getNameIdentifier();
          // Without a name identifier there is nowhere to attach the problem, so nothing is
          // reported.
          if (namePsiElement == null) {
            return;
          }

          holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE);
        }
      }
    };
  }
}
