/*
 * Reports a PHP use statement outside any class that imports a single-segment name from the global
 * namespace, such as `use Foo;`. The visitor skips uses inside a class, locates the use element to
 * highlight, and registers the problem on it with no quick fix when the name test holds.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Finds non-compound use statements without resulting symbol
 */
public class PhpNonCompoundUseInspection extends PhpInspection {
  /**
   * The #ref placeholder is replaced by the highlighted element's text when the problem is shown.
   */
  private static final String DESCRIPTION_TEMPLATE = "The use statement with non-compound name '#ref' has no effect";

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpUse(PhpUse expression) {
        if (
          PhpPsiUtil.getParentByCondition(expression, false, PhpClass.INSTANCEOF) != null // a use inside a class is skipped
          ) {
          return;
        }

        PsiElement namePsiElement = PhpPsiUtil.getParentByCondition(expression, false, PhpUse.INSTANCEOF);
        // Nothing is reported without a use element or when its text is empty, since there is no
        // range to mark.
        if (namePsiElement == null || namePsiElement.getTextLength() == 0) {
          return;
        }

        if (isNonCompoundUseName(expression)) {
          holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, LocalQuickFix.EMPTY_ARRAY);
        }

      }

      public boolean isNonCompoundUseName(PhpUse expression) {
        // True only when the namespace part is the root "\" and the FQN equals the short name made
        // fully qualified: for `use Foo;` the FQN "\Foo" equals toFQN("Foo"), while `use A\Foo;`
        // has a non-root namespace and is not flagged.
        return "\\".equals(expression.getNamespaceName()) && PhpLangUtil.equalsClassNames(expression.getFQN(), PhpLangUtil.toFQN(expression.getName()));
      }
    };

    return visitor;
  }
}
