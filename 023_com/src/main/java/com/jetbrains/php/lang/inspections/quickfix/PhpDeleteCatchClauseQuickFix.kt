/*
 * Removes one catch clause, chosen by index, from the try statement that encloses the flagged
 * element. If that clause is the try's only catch and there is no finally block, the whole
 * statement is replaced by the contents of its try body, because PHP does not allow a try with no
 * catch and no finally.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl

class PhpDeleteCatchClauseQuickFix(private val toDelete: Int) : LocalQuickFix {
    override fun getFamilyName(): String {
        return "Delete catch clause"
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val ref = descriptor.psiElement

        val tryStatement: Try? = PhpPsiUtil.getParentByCondition(ref, Condition<PsiElement> { it is Try }) as Try?
        if (tryStatement != null) {
            val catches = tryStatement.catchClauses
            // An out-of-range index makes the fix do nothing.
            if (toDelete >= catches.size) return

            // The only clause and no finally block: unwrap the try body in place of the whole statement
            if (catches.size == 1 && tryStatement.finallyBlock == null) {
                val parent = tryStatement.parent
                val statement = tryStatement.statement
                if (parent == null || statement == null) return

                val rangeFirst = statement.firstPsiChild
                // The copied range starts at the first PHP child of the body and ends at the PHP
                // element found by stepping back from the body's last child.
                val rangeLast = PhpPsiElementImpl.findPrevPhpPsiElement(statement.lastChild)

                @Suppress("USELESS_CAST")
                if (rangeFirst != null && rangeLast != null) parent.addRangeBefore(rangeFirst, rangeLast, tryStatement as PsiElement)
                tryStatement.delete()
            } else {
                catches[toDelete].delete()
            }
        }
    }
}
