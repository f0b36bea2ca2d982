/*
 * Flags PHP 7 incompatibilities: a class or a use alias named int, string, float or bool, and a
 * switch holding more than one default clause. Both name checks go through isReservedClassName.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class Php7ReadinessInspection extends PhpInspection {
  public static final String CLASSES_WITH_NAMES_FORBIDDEN_IN_PHP_7 = "Classes with names int, string, float, and bool are forbidden in PHP 7.";

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpUse(PhpUse expression) {
        CharSequence name = expression.getAliasName();
        if (isReservedClassName(name)) {
          // The problem is placed on the use element's last child rather than on the whole
          // statement.
          holder.registerProblem(expression.getLastChild(), CLASSES_WITH_NAMES_FORBIDDEN_IN_PHP_7);
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        CharSequence name = clazz.getNameCS();
        if (isReservedClassName(name)) {
          // Marks only the class name identifier, not the whole class body.
          holder.registerProblem(clazz.getNameNode().getPsi(), CLASSES_WITH_NAMES_FORBIDDEN_IN_PHP_7);
        }
      }

      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        PsiElement child = switchStatement.getLastChild();
        int defaults = 0;
        while (child != null) {
          // Children are walked from last to first, so the last default in source is counted first
          // and not reported while each earlier one is; with two defaults, only the first in
          // source is marked.
          if (PhpPsiUtil.isOfType(child, PhpElementTypes.CASE_DEFAULT) && defaults++ > 0) {
            holder.registerProblem(child, "Switch statements may only contain one default clause in PHP 7");
          }
          child = child.getPrevSibling();
        }
      }
    };
    return visitor;
  }

  /**
   * Each of the four names is compared through PhpLangUtil.equalsClassNames, so whether case
   * matters depends on that method.
   */
  public static boolean isReservedClassName(CharSequence name) {
    return PhpLangUtil.equalsClassNames(name, "int") || PhpLangUtil.equalsClassNames(name, "string") ||
           PhpLangUtil.equalsClassNames(name, "float") || PhpLangUtil.equalsClassNames(name, "bool");
  }
}
