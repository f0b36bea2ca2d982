/*
 * Supplies variable defaults to the shared naming-convention check. Only declaring occurrences of
 * ordinary variables are sent to checkElement; superglobals, their aliases and $this are left out.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpVariableNamingConventionInspection extends PhpBaseNamingConvention {
  @Override
  protected int getDefaultMaxLength() {
    return 16;
  }

  @Override
  protected String getDefaultRegex() {
    // Unlike the method and property rules, only lowercase letters, digits and underscores may
    // follow the lowercase first letter: user_id matches, userId does not.
    return "[a-z][_a-z\\d]*";
  }

  @Override
  protected int getDefaultMinLength() {
    return 5;
  }

  @Override
  protected String getElementDescription() {
    return PhpBundle.message("inspection.naming.convention.element.description.variable");
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable)
      {
        if (!PhpLangUtil.isSuperGlobalAlias(variable.getName()) && !PhpLangUtil.isSuperGlobal(variable.getName()) && !isThisClassReference(variable)) {
          // Occurrences that are not declarations are never checked, even when the name breaks the
          // pattern.
          if (variable.isDeclaration()) {
            checkElement(variable, holder);
          }
        }

        super.visitPhpVariable(variable);
      }
    };
  }

  /**
   * Compares case-insensitively, so $THIS also counts; a null name gives false.
   */
  public static boolean isThisClassReference(final Variable variable) {
    return "this".equalsIgnoreCase(variable.getName());
  }
}
