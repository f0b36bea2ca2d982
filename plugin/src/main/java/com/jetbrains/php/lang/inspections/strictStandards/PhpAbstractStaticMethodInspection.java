/*
 * Flags each abstract static method declared outside an interface, but only when the project's PHP
 * language level is below 7.0. The problem is placed on the method's name.
 */
package com.jetbrains.php.lang.inspections.strictStandards;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpAbstractStaticMethodInspection extends PhpInspection {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    final PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // Only reported for language levels below PHP 7
        if (PhpProjectConfigurationFacade.getInstance(holder.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP700)) {
          // At PHP 7.0 or later the method returns here without calling the super visitor.
          return;
        }

        // Interface methods, and any method that is not both abstract and static, are handed to
        // the default visitor and not reported.
        if (method.getContainingClass().isInterface() || !method.isAbstract() || !method.isStatic()) {
          super.visitPhpMethod(method);
          return;
        }

        PsiElement namePsiElement = method.getNameIdentifier();

        if (namePsiElement == null) {
          return;
        }

        // The #ref placeholder in the message is replaced by the text of the highlighted name
        // element.
        holder.registerProblem(
          namePsiElement,
          "PHP Strict Standards: Static function '#ref' should not be abstract"
        );
      }
    };

    return visitor;
  }
}
