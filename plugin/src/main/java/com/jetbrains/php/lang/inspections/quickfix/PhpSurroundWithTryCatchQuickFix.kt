/*
 * Wraps the statement that encloses the flagged element in a try-catch through
 * PhpTryCatchSurrounder. In an editor, the caret is then moved to the start of the text range that
 * the surrounder returns, and that range is scrolled into view and selected. When there is no
 * editor, only the PSI change happens.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ElseIf
import com.jetbrains.php.lang.psi.elements.PhpCase
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.surroundWith.PhpTryCatchSurrounder

class PhpSurroundWithTryCatchQuickFix : LocalQuickFix {
    override fun getFamilyName(): String {
        return "Surround with try-catch"
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val ref = descriptor.psiElement
        val statement = findStatement(ref)

        val editor = PsiUtilBase.findEditor(statement)
        val caretModel = editor?.caretModel
        val initialColumn = caretModel?.logicalPosition?.column ?: 0
        val initialLine = caretModel?.logicalPosition?.line ?: 0

        // The caret is parked at the document start while the surrounder runs; its earlier
        // position was saved above.
        caretModel?.moveToLogicalPosition(LogicalPosition(0, 0))
        // A null range from the surrounder throws here.
        val range: TextRange = PhpTryCatchSurrounder().surroundElements(project, arrayOf<PsiElement>(statement))!!

        if (editor != null && caretModel != null) {
            caretModel.moveToLogicalPosition(LogicalPosition(initialLine, initialColumn))

            // The caret ends up at the range start, and that range is then scrolled into view and
            // selected through to its end.
            caretModel.moveToOffset(range.startOffset)
            editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
            editor.selectionModel.setSelection(range.startOffset, range.endOffset)
        }
    }

    private fun findStatement(ref: PsiElement): Statement {
        // A null result, meaning no enclosing Statement was found, fails this cast.
        var statement = PhpPsiUtil.getParentByCondition<Statement>(ref, false, Statement.INSTANCEOF) as Statement
        // 'elseif' and 'case' cannot be wrapped on their own, so wrap the enclosing statement
        if (statement is ElseIf || statement is PhpCase) {
            statement = statement.parent as Statement
        }
        return statement
    }

    companion object {
        val INSTANCE = PhpSurroundWithTryCatchQuickFix()
    }
}
