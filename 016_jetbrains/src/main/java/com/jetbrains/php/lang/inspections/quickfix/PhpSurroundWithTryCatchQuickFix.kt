/*
 * Offers a quick fix that wraps the statement around the flagged element in a PHP try/catch block,
 * then selects the range the surrounder returns. invoke finds the target with findStatement and
 * hands it to PhpTryCatchSurrounder. When an editor is present, it then moves the caret, scrolls
 * and sets the selection; without an editor, only the wrapping happens.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ElseIf
import com.jetbrains.php.lang.psi.elements.PhpCase
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.surroundWith.PhpTryCatchSurrounder

class PhpSurroundWithTryCatchQuickFix(element: PsiElement) : LocalQuickFixAndIntentionActionOnPsiElement(element) {
    override fun getText(): String {
        return PhpBundle.message("php.surround.with.try.catch.quick.fix")
    }

    override fun getFamilyName(): String {
        return getText()
    }

    override fun invoke(project: Project, file: PsiFile, editor: Editor?, element: PsiElement, endElement: PsiElement) {
        val statement = findStatement(element)
        val caretModel = editor?.caretModel

        // The caret line and column are read before the edit; with no editor, both default to 0.
        val caretX = caretModel?.logicalPosition?.column ?: 0
        val caretY = caretModel?.logicalPosition?.line ?: 0

        // Move the caret to the document start while surrounding, then restore it.
        caretModel?.moveToLogicalPosition(LogicalPosition(0, 0))
        // A null range from the surrounder throws here, before any caret or selection change.
        val selectionRange = PhpTryCatchSurrounder().surroundElements(project, arrayOf(statement))!!

        caretModel?.let {
            caretModel.moveToLogicalPosition(LogicalPosition(caretY, caretX))
            // The caret ends at the start of the returned range, overriding the restored position
            // from the line above, and the same range becomes the selection.
            caretModel.moveToOffset(selectionRange.startOffset)
            editor!!.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
            editor.selectionModel.setSelection(selectionRange.startOffset, selectionRange.endOffset)
        }
    }

    private fun findStatement(element: PsiElement): Statement {
        // Takes the nearest enclosing Statement. An ElseIf or PhpCase is swapped for its parent,
        // so the whole if chain or switch is wrapped rather than one branch, and that parent must
        // itself be a Statement for the cast to succeed.
        var statement = PhpPsiUtil.getParentByCondition(element, false, Statement.INSTANCEOF)!! as Statement
        if (statement is ElseIf || statement is PhpCase) {
            statement = statement.parent as Statement
        }
        return statement
    }
}
