/*
 * Checks names of elements visited as functions. By default a name must be 4 to 16 characters
 * long, start with a lowercase letter and contain only lowercase letters, digits and underscores.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpFunctionNamingConventionInspection extends PhpBaseNamingConvention {
  @Override
  protected int getDefaultMaxLength() {
    return 16;
  }

  @Override
  protected String getDefaultRegex() {
    // "load_user" (9 characters) passes, and "loadUser" fails on its uppercase U. "run" fails the
    // minimum length, so its message reports it as too short.
    return "[a-z][_a-z\\d]*";
  }

  @Override
  protected int getDefaultMinLength() {
    return 4;
  }

  @Override
  protected String getElementDescription() {
    return PhpBundle.message("inspection.naming.convention.element.description.function");
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {

    return new PhpElementVisitor() {
      public void visitPhpFunction(Function function) {
        super.visitPhpFunction(function);
        checkElement(function, holder);
      }
    };
  }

}
