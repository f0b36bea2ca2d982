/*
 * Flags catch clauses of a PHP try statement that can never be reached because an earlier clause
 * already catches the same type or a supertype. The visitor compares each exception type of every
 * clause with each type of every later clause and reports on the later one. Quick fixes store
 * clause and type positions rather than elements, so they find them again in the try statement
 * when applied.
 */
package com.jetbrains.php.lang.inspections.controlFlow

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteCatchClauseQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteExceptionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpWrongCatchClausesOrderInspection : PhpInspection() {

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean) = object : PhpElementVisitor() {
    override fun visitPhpTry(tryStatement: Try) {
      val catches = tryStatement.catchClauses
      // With fewer than two clauses there is no pair to compare.
      if (catches.size < 2) return

      val index = PhpIndex.getInstance(tryStatement.project)

      // For clauses 0, 1 and 2, the pairs checked are (0,1), (0,2) and (1,2), so only later
      // clauses are ever reported.
      for (overlyingIndex in catches.indices) {
        for (underlyingIndex in overlyingIndex + 1 until catches.size) {
          for (overlyingException in catches[overlyingIndex].exceptionTypes) {
            for ((underlyingExceptionIndex, underlyingException) in catches[underlyingIndex].exceptionTypes.withIndex()) {
              val overlyingExceptionType = overlyingException.type
              val underlyingExceptionType = underlyingException.type
              if (overlyingExceptionType == underlyingExceptionType) {
                // Batch runs use one generic message without type names.
                val message = if (isOnTheFly) {
                  PhpBundle.message("inspection.wrong.exception.order.problem.same", underlyingException.name)
                }
                else {
                  PhpBundle.message("inspection.wrong.exception.order.problem.batch")
                }
                // Deleting the whole clause is offered only when this type is its sole entry; in a
                // multi-type catch such as A | B, only the type itself is removed.
                val fix = if (catches[underlyingIndex].exceptionTypes.size == 1) {
                  PhpDeleteCatchClauseQuickFix(underlyingIndex)
                }
                else PhpDeleteExceptionQuickFix(underlyingIndex, underlyingExceptionIndex)
                holder.registerProblem(underlyingException, message, fix)
              }
              else if (overlyingExceptionType.isConvertibleFrom(underlyingExceptionType, index)) {
                val overlyingExceptionName = overlyingException.name!!
                val message =
                  if (isOnTheFly)
                    PhpBundle.message("inspection.wrong.exception.order.problem.super", overlyingExceptionName, underlyingException.name)
                  else {
                    PhpBundle.message("inspection.wrong.exception.order.problem.batch")
                  }

                val fixes =
                  if (catches[underlyingIndex].exceptionTypes.size == 1) {
                    // Moving the later clause ahead of the earlier one is offered only for
                    // single-type clauses.
                    arrayOf(PhpMoveCatchClauseQuickFix(overlyingIndex, underlyingIndex, overlyingExceptionName),
                            PhpDeleteCatchClauseQuickFix(underlyingIndex))
                  }
                  else arrayOf(PhpDeleteExceptionQuickFix(underlyingIndex, underlyingExceptionIndex))

                holder.registerProblem(underlyingException, message, *fixes)
              }
            }

          }
        }
      }
    }
  }

  /**
   * Moves the clause at index toMove so that it sits in front of the clause at index beforeAnchor;
   * anchorName is used only in the displayed fix name.
   */
  internal class PhpMoveCatchClauseQuickFix(val beforeAnchor: Int, val toMove: Int, val anchorName: String) : LocalQuickFix {
    override fun getName() = PhpBundle.message("inspection.wrong.exception.order.fix.move.display.name", anchorName)

    override fun getFamilyName() = PhpBundle.message("inspection.wrong.exception.order.fix.move.family.name")

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
      val psiElement = descriptor.psiElement
      val tryStatement = PhpPsiUtil.getParentByCondition<PsiElement>(psiElement) { it is Try } as Try? ?: return
      val catches = tryStatement.catchClauses
      // The stored indices come from inspection time, and the fix does nothing if either one no
      // longer exists in the current clause list.
      if (!(beforeAnchor < catches.size && toMove < catches.size)) return

      val catchToMove = catches[toMove]
      // addBefore inserts a copy of the clause in front of the anchor, and the original is deleted
      // afterwards. For example, moving clause 2 before clause 0 makes it the first clause.
      catchToMove.parent.addBefore(catchToMove, catches[beforeAnchor])
      catchToMove.delete()
    }

  }
}
