/*
 * Removes one exception type from a multi-catch clause such as catch (A | B $e). The clause and
 * the type are chosen by index inside the try statement that encloses the problem element. A
 * missing try, or an index past the end of the clauses or types, leaves the code untouched.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Catch
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Try

class PhpDeleteExceptionQuickFix(private val clauseToDelete: Int, private val exceptionToDelete: Int) : LocalQuickFix {
    override fun getFamilyName(): String {
        return PhpBundle.message("php.delete.exception.quick.fix")
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val element = descriptor.psiElement
        val tryStatement = PhpPsiUtil.getParentByCondition(element) {
            return@getParentByCondition it is Try
        } as Try? ?: return

        val catchClauses = tryStatement.catchClauses
        if (clauseToDelete >= catchClauses.size) {
            return
        }

        val catchClause = catchClauses[clauseToDelete]
        val caughtExceptions = catchClause.exceptionTypes
        if (exceptionToDelete >= caughtExceptions.size) {
            return
        }

        val typeToRemove = caughtExceptions.toList()[exceptionToDelete]

        // The fix first tries deleting the type together with the | after it. In catch (A | B $e),
        // removing index 0 drops A, the bar and the space after it, which leaves catch (B $e).
        var separator = PhpPsiUtil.getNextSiblingIgnoreWhitespace(typeToRemove, true)
        if (PhpPsiUtil.isOfType(separator, PhpTokenTypes.opBIT_OR)) {
            catchClause.deleteChildRange(typeToRemove, if (PhpPsiUtil.isOfType(separator!!.nextSibling, TokenType.WHITE_SPACE)) separator.nextSibling else separator)
        }
        else {
            // The last type has no bar after it, so the bar before it and the whitespace before
            // that bar are removed instead: removing index 1 gives catch (A $e). A type with no
            // bar on either side, as in a single-type catch, is left in place.
            separator = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(typeToRemove, true)
            if (PhpPsiUtil.isOfType(separator, PhpTokenTypes.opBIT_OR)) {
                catchClause.deleteChildRange(if (PhpPsiUtil.isOfType(separator!!.prevSibling, TokenType.WHITE_SPACE)) separator.prevSibling else separator, typeToRemove)
            }
        }
    }
}
