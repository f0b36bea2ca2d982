/*
 * Resolves go-to-declaration on a break or continue keyword to where control would jump. It climbs
 * from the keyword token to the enclosing PhpBreak or PhpContinue and reads its level, which
 * defaults to 1. It then asks PhpPsiUtil for the enclosing loop at that level. A continue aimed at
 * anything but a switch lands on the loop itself; otherwise the target is the statement after the
 * loop, with fallbacks when there is none.
 */
package com.jetbrains.php.navigation

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandlerBase
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpBreak
import com.jetbrains.php.lang.psi.elements.PhpContinue
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.PhpSwitch
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.StatementWithArgument

class PhpGotoBreakContinueHandler : GotoDeclarationHandlerBase() {
    override fun getGotoDeclarationTarget(sourceElement: PsiElement?, editor: Editor?): PsiElement? {
        val breakOrContinue = getBreakOrContinue(sourceElement)
        if (breakOrContinue == null) {
            return null
        }

        val argument = getArgument(breakOrContinue)
        // The level picks the enclosing loop: "break 2;" skips the innermost loop and targets the
        // next one out.
        val loop = getLoopStatement(breakOrContinue as PhpPsiElement, argument)
        if (loop == null) {
            return null
        }

        // A continue inside a switch falls through to the break handling below, so it targets the
        // code after the switch.
        if (breakOrContinue is PhpContinue && loop !is PhpSwitch) {
            return loop
        }

        // Searches the loop's following siblings for the first Statement, skipping any sibling
        // that is not a statement.
        var targetElement: PsiElement? = PhpPsiUtil.getNextSiblingByCondition(loop, Statement.INSTANCEOF) as Statement?
        if (targetElement != null) {
            return targetElement
        }

        // Fall back to the element right after the loop, or the innermost last child of the loop
        targetElement = loop.getNextSibling()
        // With no sibling at all after the loop, the target becomes the last child of the loop's
        // last child, if any.
        if (targetElement == null) {
            targetElement = loop.getLastChild()?.lastChild
        }

        return targetElement
    }

    private fun getLoopStatement(element: PhpPsiElement, argument: Int): Statement? {
        return PhpPsiUtil.getLoopStatement(element, argument)
    }

    companion object {
        private val BREAK_OR_CONTINUE = Condition { element: PsiElement? ->
            element is PhpBreak || element is PhpContinue
        }

        fun getBreakOrContinue(sourceElement: PsiElement?): StatementWithArgument? {
            // Only the keyword token itself qualifies; any other source element returns null, so
            // the handler stays out of unrelated navigation.
            if (isOfType(sourceElement, PhpTokenTypes.kwBREAK, PhpTokenTypes.kwCONTINUE)) {
                return PhpPsiUtil.getParentByCondition(sourceElement, BREAK_OR_CONTINUE) as StatementWithArgument?
            }

            return null
        }

        fun getArgument(breakOrContinue: StatementWithArgument): Int {
            val argument = breakOrContinue.argument
            if (argument != null) {
                val integer = toInt(argument)
                // An argument that toInt cannot convert falls back to level 1, the same as a bare
                // break or continue.
                return integer ?: 1
            }

            return 1
        }

        private fun toInt(element: PsiElement): Int? {
            return PhpCodeInsightUtil.toInt(element)
        }

        private fun isOfType(element: PsiElement?, vararg type: IElementType): Boolean {
            return PhpPsiUtil.isOfType(element, *type)
        }
    }
}
