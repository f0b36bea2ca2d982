/*
 * Adapts the platform's comma-list split/join intention to PHP arrays and parameter lists.
 * extractData picks the nearest enclosing list and its elements. The break lookups and the
 * tail-break rule adjust where line breaks go, because a parameter list's parentheses sit outside
 * the ParameterList node. After a split, a parameter list is reformatted from its opening
 * parenthesis through the closing one, or through a function body's opening brace, before the base
 * reformat runs.
 */
package com.jetbrains.php.lang.intentions.commaSeparated

import com.intellij.openapi.editor.actions.lists.CommaListSplitJoinContext
import com.intellij.openapi.editor.actions.lists.JoinOrSplit
import com.intellij.openapi.editor.actions.lists.ListWithElements
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Conditions
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.GroupStatement
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl

/**
 * Split/join context for comma-separated arrays and parameter lists.
 */
class PhpSplitJoinContext : CommaListSplitJoinContext() {

    override fun extractData(context: PsiElement): ListWithElements? {
        // Nearest enclosing array or parameter list
        val parent = PhpPsiUtil.getParentByCondition<PsiElement>(context, Conditions.or(ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF))
      // Parameter lists yield their parameters, and arrays yield the children returned by
      // ArrayCreationExpressionImpl.children. Anything else yields null, so the intention does not
      // apply there.
      return when(parent) {
        is ParameterList -> ListWithElements(parent, parent.parameters.toList())
        is ArrayCreationExpression -> ListWithElements(parent, ArrayCreationExpressionImpl.children(parent).toList())
        else -> null
      }
    }

    override fun getSplitText(data: ListWithElements): String = PhpBundle.message("intention.split.comma.separated.values")

    override fun getJoinText(data: ListWithElements): String = PhpBundle.message("intention.join.comma.separated.values")

    override fun isValidIntermediateElement(data: ListWithElements, element: PsiElement): Boolean {
        // PhpDoc elements between items are accepted as well, so a list that holds doc comments
        // can still be split or joined.
        return super.isValidIntermediateElement(data, element) || element is PhpDocPsiElement
    }

    override fun nextBreak(data: ListWithElements, element: PsiElement): PsiElement? {
        val next = super.nextBreak(data, element)
        // Parameters are children of ParameterList, while the closing parenthesis is its sibling.
        // When nothing follows the last parameter, the search is retried from the list node itself
        // to reach the break before ')'.
        if (data.list.let { next == null && it is ParameterList && data.elements.last() == element }) {
            return super.nextBreak(data, data.list as PsiElement)
        }
        return next
    }

    override fun prevBreak(data: ListWithElements, element: PsiElement): PsiElement? {
        val prev = super.prevBreak(data, element)
        // This mirrors nextBreak: for the first parameter, the break after '(' is searched for
        // from the list node.
        if (data.list.let { prev == null && it is ParameterList && data.elements.first() == element }) {
            return super.prevBreak(data, data.list as PsiElement)
        }
        return prev
    }

    override fun needTailBreak(data: ListWithElements, lastElement: PsiElement, mode: JoinOrSplit): Boolean {
        // When splitting, a break before the closing bracket is added only if a separator follows
        // the last element, for example the trailing comma in [1, 2,]. Joining keeps the base
        // rule.
        return if (mode == JoinOrSplit.SPLIT) {
            hasSeparatorAfter(data, lastElement)
        }
        else super.needTailBreak(data, lastElement, mode)
    }

    override fun reformatRange(file: PsiFile, rangeToAdjust: TextRange, split: JoinOrSplit) {
        if (split == JoinOrSplit.SPLIT) {
            // A ParameterList found at the adjusted range is reformatted first; the base reformat
            // runs afterwards in every case.
            val parameterList = PsiTreeUtil.findElementOfClassAtRange(file, rangeToAdjust.startOffset, rangeToAdjust.endOffset, ParameterList::class.java)
            if (parameterList != null) {
                reformatParameterList(file.project, parameterList)
            }
        }
        super.reformatRange(file, rangeToAdjust, split)
    }

    private fun reformatParameterList(project: Project, parameterList: PsiElement) {
        val openParens = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameterList, true)
        val closingParens = PhpPsiUtil.getNextSiblingIgnoreWhitespace(parameterList, true)
        var lastElement = closingParens

        val parent = parameterList.parent
        if (parent is Function) {
            // Include the opening brace of the function body in the reformatted range
            val methodBody = PhpPsiUtil.getNextSiblingIgnoreWhitespace(closingParens, true)
            if (methodBody is GroupStatement && PhpPsiUtil.isOfType(methodBody.firstChild, PhpTokenTypes.chLBRACE)) {
                lastElement = methodBody.firstChild
            }
        }

        // Without an opening parenthesis or an end element, nothing is reformatted.
        if (openParens == null || lastElement == null) return
      CodeStyleManager.getInstance(project).reformatText(parameterList.containingFile, openParens.textRange.startOffset, lastElement.textRange.endOffset)
    }
}
