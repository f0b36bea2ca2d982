package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression

/**
 * Reports parentheses around a new expression that is used for member access, a call or an
 * array access: from PHP 8.4 `new Foo()->bar()` needs none.
 */
class PhpParenthesesCanBeOmittedForNewCallInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
    PhpParenthesesCanBeOmittedForNewCallBuildVisitor(holder)

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840

  /** Replaces the reported parentheses, all nested levels of them, with the new expression inside. */
  object ParenthesesCanBeOmittedForNewCallQuickFix : LocalQuickFix {
    override fun getFamilyName(): String = PhpBundle.message("quickfix.remove.parentheses.around.new.call")

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
      val parenthesized = descriptor.psiElement as? ParenthesizedExpression ?: return
      val newExpression = PsiTreeUtil.findChildOfType(parenthesized, NewExpression::class.java) ?: return
      parenthesized.replace(newExpression)
    }
  }
}
