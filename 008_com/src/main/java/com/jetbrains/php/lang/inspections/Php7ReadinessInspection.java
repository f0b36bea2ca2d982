/*
 * Reports two PHP 7 incompatibilities while visiting PHP code. Classes whose name matches int,
 * string, float or bool are flagged on their name. Switch statements are scanned for default
 * clauses, and every default beyond one is flagged.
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
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class Php7ReadinessInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {

    PsiElementVisitor result = new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        CharSequence name = clazz.getNameCS();
        if (PhpLangUtil.equalsClassNames(name, "int") ||
            PhpLangUtil.equalsClassNames(name, "string") ||
            PhpLangUtil.equalsClassNames(name, "float") ||
            PhpLangUtil.equalsClassNames(name, "bool")) {
          // The problem is anchored on the class name node, not the whole class body.
          holder.registerProblem(clazz.getNameNode().getPsi(), "Classes with names int, string, float, and bool are forbidden in PHP 7.");
        }
      }

      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        int defaultsFound = 0;

        // The walk runs from the last child backwards, so the last default in source order is
        // never flagged. With three defaults, the first two in source order are reported.
        for (PsiElement child = switchStatement.getLastChild(); child != null; child = child.getPrevSibling()) {
          if (PhpPsiUtil.isOfType(child, PhpElementTypes.CASE_DEFAULT)) {
            defaultsFound++;
            if (defaultsFound > 1) {
              holder.registerProblem(child, "Switch statements may only contain one default clause in PHP 7");
            }
          }
        }
      }
    };

    return result;
  }
}
