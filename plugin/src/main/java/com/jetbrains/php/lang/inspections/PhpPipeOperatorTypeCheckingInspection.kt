/*
 * Reports pipe expressions where the left operand's type does not fit the single required
 * parameter of the callable on the right. Runs only from language level PHP850 on. The visitor
 * unwraps the right side into a closure, a callable whose resolved functions are each checked, or
 * a ternary whose branches are checked recursively. Each resulting Function goes to
 * checkOperandTypeCompatibility, which applies a loose test first and reports a problem if it
 * fails. If the loose test passes but the strict test fails, that method warns at normal severity
 * under strict_types and as a weak warning otherwise.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.elements.PipeExpression
import com.jetbrains.php.lang.psi.elements.TernaryExpression
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpressionImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpPipeOperatorTypeCheckingInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpPipeExpression(expression: PipeExpression) {
        // Either operand can be null in incomplete code, and such pipes are skipped.
        val leftOperand = expression.leftOperand ?: return
        val rightOperand = expression.rightOperand ?: return

        checkPipeExpression(leftOperand, rightOperand)
      }

      private fun checkPipeExpression(leftOperand: PsiElement, rightOperand: PsiElement) {
        // rightElement has its parentheses removed, while rightOperand keeps them, so the second
        // branch can tell the two forms apart.
        val rightElement = PhpPsiUtil.unparenthesize(rightOperand) ?: return
        when {
          // An unparenthesized short arrow function does not take this branch.
          rightElement is FunctionImpl && !FunctionImpl.isShortArrowFunction(rightElement) -> {
            checkOperandTypeCompatibility(leftOperand, rightElement)
          }

          // Matches a closure inside parentheses, where the unwrapped element is an expression
          // whose first child is the function. The test is on rightOperand, so the same wrapper
          // without parentheses is not matched.
          rightOperand is ParenthesizedExpressionImpl && rightElement is PhpExpressionImpl &&
          rightElement.firstChild is FunctionImpl -> {
            checkOperandTypeCompatibility(leftOperand, rightElement.firstChild as FunctionImpl)
          }

          // The callable may resolve to several targets, and every resolved Function is checked.
          // Non-Function results are dropped. Problems are placed on the callable expression, not
          // on the declaration.
          rightElement is PhpCallableFunction -> {
            rightElement.multiResolve(false).map { it.element }.filterIsInstance<Function>().forEach {
              checkOperandTypeCompatibility(leftOperand, it, rightElement)
            }
          }

          // Each branch is checked recursively, so nested ternaries are walked to any depth. A
          // null branch is skipped.
          rightElement is TernaryExpression -> {
            rightElement.trueVariant?.let { checkPipeExpression(leftOperand, it) }
            rightElement.falseVariant?.let { checkPipeExpression(leftOperand, it) }
          }
        }
      }

      /**
       * Loose check: the pair passes at once if any member of the left union is \Closure or
       * \callable. Otherwise the parameter type must accept the left type by global convertibility
       * in this project.
       */
      private fun Project.areCompatible(leftOperandType: PhpType, rightOperandType: PhpType): Boolean {
        return leftOperandType.types.any { it == "\\Closure" || it == "\\callable" } || rightOperandType.isConvertibleFromGlobal(
          this, leftOperandType)
      }

      /**
       * If either type is ambiguous, the pair counts as compatible, so uncertain inference never
       * leads to a strict-mode report.
       */
      private fun PhpType.areStrictlyCompatible(rightOperandType: PhpType): Boolean {
        if (this.isAmbiguous || rightOperandType.isAmbiguous) return true
        return PhpStrictTypeCheckingInspection.isTypeCompatible(rightOperandType, this)
      }

      private fun checkOperandTypeCompatibility(leftOperand: PsiElement, function: Function, elementToAnnotate: PsiElement = function) {
        // Without a global type on the left there is nothing to compare, so nothing is reported.
        val leftOperandType = (leftOperand as? PhpTypedElement)?.globalType ?: return
        val requiredParameters = PhpLangUtil.getRequiredParameters(function.parameters)
        // Functions with zero required parameters, or with two or more such as ($a, $b), are not
        // checked.
        if (requiredParameters.size != 1) {
          return
        }
        val rightOperandType = requiredParameters.first().declaredType
        // Array callbacks are not checked
        if (leftOperandType.types.any { PhpLangUtil.toFQN(it) == ARRAY_CALLBACK_TYPE }) {
          return
        }
        // A loose failure is reported with the default highlight type, and the strict check is
        // then skipped.
        if (!function.project.areCompatible(leftOperandType, rightOperandType)) {
          holder.registerProblem(elementToAnnotate,
                                 PhpBundle.message("inspection.php.pipe.operator.type.checking.incompatible.types",
                                                   rightOperandType, leftOperandType))
        }
        else if (!leftOperandType.areStrictlyCompatible(rightOperandType)) {
          // A file that is not a PhpFile gives no strict-types answer, so strict mismatches in it
          // go unreported.
          val file = leftOperand.containingFile as? PhpFile ?: return
          // With strict_types the mismatch is reported at normal severity. Without it, PHP's
          // weak-mode coercion applies, and the mismatch is only a weak warning.
          if (PhpCodeInsightUtil.isStrictTypes(file)) {
            holder.registerProblem(elementToAnnotate,
                                   PhpBundle.message("inspection.php.pipe.operator.type.checking.expected.other.type.strict.types",
                                                     rightOperandType, leftOperandType),
                                   ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
          }
          else {
            holder.registerProblem(elementToAnnotate,
                                   PhpBundle.message("inspection.php.pipe.operator.type.checking.expected.other.type",
                                                     rightOperandType, leftOperandType),
                                   ProblemHighlightType.WEAK_WARNING)
          }
        }
      }
    }
  }

  /**
   * Pipe expressions are checked only from this language level on.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP850

  companion object {
    /**
     * Compared with left types after toFQN, so the leading backslash is needed here for a match.
     */
    const val ARRAY_CALLBACK_TYPE = "\\string[]"
  }
}
