/*
 * Removes one exception type from a multi-type catch clause such as catch (A | B $e). The clause
 * is picked by index from the try statement enclosing the flagged element, and the type is picked
 * by index within that clause. The type is deleted together with one neighbouring '|' and the
 * whitespace beyond it, trying the separator after it first, so the remaining list stays
 * well-formed.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Try

class PhpDeleteExceptionQuickFix(private val clauseToDelete: Int, private val exceptionToDelete: Int) : LocalQuickFix {

    override fun getFamilyName(): String {
        return "Delete exception"
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val ref = descriptor.psiElement

        val tryStatement: Try? = PhpPsiUtil.getParentByCondition(ref, Condition<PsiElement> { it is Try }) as Try?
        if (tryStatement != null) {
            val catches = tryStatement.catchClauses
            // If either the clause index or the type index is out of range, the fix does nothing.
            if (clauseToDelete >= catches.size) return

            val catchStatement = catches[clauseToDelete]
            val exceptionsList = catchStatement.exceptionTypes
            if (exceptionToDelete >= exceptionsList.size) return

            // exceptionTypes is indexed as a List, and it is copied into one only when it is not
            // already a List.
            val classRef = (exceptionsList.let { (it as? List<ClassReference>) ?: it.toList() })[exceptionToDelete]

            // Remove the class reference together with the adjacent '|' separator
            var separatorToDelete = PhpPsiUtil.getNextSiblingIgnoreWhitespace(classRef, true)
            var first: PsiElement = classRef
            var last: PsiElement = classRef

            // For a trailing separator, take A in 'A | B': the range 'A | ' is deleted, covering
            // the type, the bar and the following space, which leaves 'B'. With 'A |B' the range
            // ends at the bar.
            if (PhpPsiUtil.isOfType(separatorToDelete, PhpTokenTypes.opBIT_OR)) {
                last = if (PhpPsiUtil.isOfType(separatorToDelete!!.nextSibling, TokenType.WHITE_SPACE)) {
                    separatorToDelete.nextSibling
                } else {
                    separatorToDelete
                }
                catchStatement.deleteChildRange(first, last)
            } else {
                // For the last type, take B in 'A | B': the deletion runs from the space before
                // the bar through B. A lone type has a bar on neither side, so it stays.
                separatorToDelete = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(classRef, true)
                if (PhpPsiUtil.isOfType(separatorToDelete, PhpTokenTypes.opBIT_OR)) {
                    first = if (PhpPsiUtil.isOfType(separatorToDelete!!.prevSibling, TokenType.WHITE_SPACE)) {
                        separatorToDelete.prevSibling
                    } else {
                        separatorToDelete
                    }
                    catchStatement.deleteChildRange(first, last)
                }
            }
        }
    }
}
