/*
 * Quick fix that deletes the catch clause at index toDelete from the try statement around the
 * problem element. When that is the only catch and there is no finally, the try block's statements
 * are moved in front of the try, which is then deleted, since PHP requires a try to have at least
 * one catch or a finally.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.inspections.probablyBug.PhpUnhandledExceptionInspection
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl

class PhpDeleteCatchClauseQuickFix(private val toDelete: Int) : LocalQuickFix {
  override fun getFamilyName() = PhpBundle.message("php.delete.catch.clause.quick.fix")

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    val psiElement = descriptor.psiElement
    val tryStatement = PhpPsiUtil.getParentByCondition(psiElement, PhpUnhandledExceptionInspection.tryStatementCondition) as Try? ?: return
    val catches = tryStatement.catchClauses
    // An index past the current clauses, for example after clauses were edited, makes the fix a
    // no-op.
    if (toDelete >= catches.size) return
    if (catches.size == 1 && tryStatement.finallyBlock == null) {
      val parent = tryStatement.parent ?: return
      val statement = tryStatement.statement ?: return
      val children = statement.children
      if (children.isNotEmpty()) {
        val first = statement.firstPsiChild!!
        // The copied range runs from the first PHP element to the last one before the block's
        // closing brace, so the braces themselves are not moved.
        val last = PhpPsiElementImpl.findPrevPhpPsiElement(statement.lastChild)!!
        parent.addRangeBefore(first, last, tryStatement)
      }
      tryStatement.delete()
      return
    }
    catches[toDelete].delete()
  }
}
