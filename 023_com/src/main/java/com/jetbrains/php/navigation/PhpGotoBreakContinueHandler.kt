/*
 * Finds where a PHP break or continue keyword jumps to, for go-to-declaration. It climbs from the
 * keyword to its enclosing break or continue statement and reads its numeric argument as a nesting
 * level. It then asks PhpPsiUtil for the statement that level points at, and picks either that
 * statement or the spot after it.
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
    // Only the keyword token itself starts navigation, so the caret must be on `break` or
    // `continue` and not on its argument.
    if (!sourceElement.isOfType(PhpTokenTypes.kwBREAK, PhpTokenTypes.kwCONTINUE)) {
      return null
    }

    val parent = PhpPsiUtil.getParentByCondition<StatementWithArgument>(sourceElement, BREAK_OR_CONTINUE) ?: return null

    // A bare `break` has no argument and counts as 1, and so does an argument that toInt cannot
    // turn into a number; `continue 2` gives 2.
    val nestingLevel = parent.argument?.toInt() ?: 1
    val loopStatement = (parent as PhpPsiElement).getLoopStatement(nestingLevel) ?: return null

    // A continue goes back to the loop it names, unless that statement is a switch; a break, or a
    // continue aimed at a switch, lands after the statement.
    if (parent is PhpContinue && loopStatement !is PhpSwitch) {
      return loopStatement
    }

    // Prefers the next sibling that is a Statement, then any next sibling, and finally the last
    // child's last child when the statement has no following sibling.
    return PhpPsiUtil.getNextSiblingByCondition<Statement>(loopStatement, Statement.INSTANCEOF)
           ?: loopStatement.nextSibling
           ?: loopStatement.lastChild?.lastChild
  }

  private fun PsiElement.toInt(): Int? = PhpCodeInsightUtil.toInt(this)

  private fun PsiElement?.isOfType(vararg type: IElementType): Boolean = PhpPsiUtil.isOfType(this, *type)

  private fun PhpPsiElement.getLoopStatement(argument: Int): Statement? = PhpPsiUtil.getLoopStatement(this, argument)

  companion object {
    private val BREAK_OR_CONTINUE = Condition<PsiElement> { it is PhpBreak || it is PhpContinue }
  }
}
