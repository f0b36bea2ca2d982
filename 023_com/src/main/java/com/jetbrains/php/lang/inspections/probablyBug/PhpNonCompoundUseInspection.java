/*
 * Warns about top-level PHP use imports whose name has no namespace part, such as use Foo;. The
 * single visitor method filters out trait uses inside classes, empty names and group-use braces.
 * It then asks isNonCompoundUseName and reports on the element found by the PhpUse lookup.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpNonCompoundUseInspection extends PhpInspection {
  private static final String DESCRIPTION_TEMPLATE = "The use statement with non-compound name '#ref' has no effect";

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpUse(PhpUse expression) {
        // Use statements inside a class are trait uses, not imports
        if (PhpPsiUtil.getParentByCondition(expression, false, PhpClass.INSTANCEOF) != null) {
          return;
        }
        // Same parent search as the class check above but for a PhpUse. The warning is anchored on
        // this element, and an empty one is skipped.
        PsiElement namePsiElement = PhpPsiUtil.getParentByCondition(expression, false, PhpUse.INSTANCEOF);
        if (namePsiElement == null || namePsiElement.getTextLength() == 0) {
          return;
        }
        // Names inside use braces are relative to the group prefix, so they are not checked as
        // single-segment imports.
        if (PhpPsiUtil.isOfType(expression.getParent(), PhpElementTypes.USE_BRACES)) {
          return;
        }
        if (isNonCompoundUseName(expression)) {
          holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, LocalQuickFix.EMPTY_ARRAY);
        }
      }

      // True when the namespace part is only the root "\" and the FQN equals the bare name made
      // fully qualified. For example, use Foo; gives namespace "\" and FQN "\Foo", so it is
      // reported.
      public boolean isNonCompoundUseName(PhpUse expression) {
        return "\\".equals(expression.getNamespaceName()) && PhpLangUtil.equalsClassNames(expression.getFQN(), PhpLangUtil.toFQN(expression.getName()));
      }
    };
    return visitor;
  }
}
