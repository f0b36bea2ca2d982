/*
 * Offers array_all as a replacement for a foreach loop, using the shared array-check quick fix
 * base class with its own name and condition handling.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertLoopToArrayCheckFunctionQuickFix
import com.jetbrains.php.lang.intentions.PhpNegateExpressionIntention

class PhpLoopCanBeConvertedToArrayAllInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return PhpLoopCanBeConvertedToArrayAllVisitor(holder)
  }

  object PhpConvertLoopToArrayCheckAllQuickFix : PhpBaseConvertLoopToArrayCheckFunctionQuickFix() {
    override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.loop.to.arrayall")
    override fun getArrayFunctionName(): String = "array_all"
    /**
     * The loop's condition is negated before it becomes the callback body, and unwrapIfNecessary
     * is applied to the negated expression.
     */
    override fun processCallbackCondition(condition: PsiElement): PsiElement? {
      return PhpNegateExpressionIntention.unwrapIfNecessary(PhpNegateExpressionIntention.createInvertedExpression(condition))
    }
  }

  /**
   * array_all exists only from PHP 8.4, so the inspection stays off for lower language levels.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840
}
