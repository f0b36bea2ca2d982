/*
 * Adds catch clauses to the enclosing try statement, one for each exception type that
 * PhpUnhandledExceptionInspection reports for the flagged element, and then puts the caret on the
 * first new clause's type. The types are first ordered by PhpTryCatchSurrounder.sortByHierarchy.
 * They are turned into catch clauses by parsing a throwaway try statement, and copies of those
 * clauses go into the real try, ahead of any finally block. The inserted clauses are then passed
 * to PhpTryCatchSurrounder.importClassReferences for their class references.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.php.lang.inspections.probablyBug.PhpUnhandledExceptionInspection
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Catch
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.surroundWith.PhpTryCatchSurrounder

class PhpAddCatchClauseQuickFix : LocalQuickFix {

    override fun getFamilyName(): String {
        return "Add 'catch' clause(s)"
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val ref = descriptor.getPsiElement()

        var tryStatement = PhpPsiUtil.getParentByCondition(ref, Condition<PsiElement> { it is Try }) as Try?
        if (tryStatement != null) {
            val exceptionClasses = PhpUnhandledExceptionInspection.getExceptionClasses(ref)
            if (exceptionClasses.isEmpty()) return
            val exceptionClassList = PhpTryCatchSurrounder.sortByHierarchy(ArrayList(exceptionClasses), project)

            // Build a surrogate try statement whose catch clauses are copied into the real one
            val sb = StringBuilder("try{}")
            for (exceptionClass in exceptionClassList) {
                // Each entry must carry exactly one type, because single() throws otherwise. For
                // example, two entries A and B produce 'try{}catch(A $e){}catch(B $e){}'.
                sb.append("catch(").append(exceptionClass.types.single()).append(" \$e){}")
            }
            val surrogateTry = (PhpPsiElementFactory.createStatement(project, sb.toString())) as Try
            val insertedCatches = ArrayList<Catch>()
            val catches = surrogateTry.catchClauses
            val finallyBlock = tryStatement.finallyBlock
            for (aCatch in catches) {
                // The clauses go before the finally block, because PHP requires catches to come
                // first. The element returned by addBefore or add is the one actually placed in
                // the tree, so that is the one collected.
                val restored = if (finallyBlock != null) {
                    tryStatement.addBefore(aCatch, finallyBlock)
                }
                else {
                    tryStatement.add(aCatch)
                }
                insertedCatches.add(restored as Catch)
            }
            PhpTryCatchSurrounder.importClassReferences(tryStatement, insertedCatches)

            if (!insertedCatches.isEmpty()) {
                val exceptionTypes = insertedCatches[0].exceptionTypes
                val textOffset = exceptionTypes.first().textOffset
                // Without an open editor the caret is left alone, and the clauses stay inserted.
                val editor = PsiUtilBase.findEditor(ref) ?: return

                editor.caretModel.moveToOffset(textOffset)
                editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
            }
        }
    }

    companion object {
        val INSTANCE = PhpAddCatchClauseQuickFix()
    }
}
