/*
 * Links a named parameter written in a query string to the literal that names it among the
 * parameters from collectSetParameters, and offers those names for completion. Each call rebuilds
 * that mapping from the query literal.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

class DqlBuilderParameterReferenceFromQuery(private val name: String, private val element: StringLiteralExpression, range: TextRange) : PsiReferenceBase<PsiElement>(element, range) {
    override fun getVariants(): Array<Any> {
        return collectSetParameters(element).keys.map {
            LookupElementBuilder.create(it).withIcon(AllIcons.Nodes.Parameter)
        }.toTypedArray()
    }

    override fun resolve(): PsiElement? {
        val mapping = collectSetParameters(element)
        val parameterLiteral = mapping[name] ?: return null
        // The offsets are absolute and shrunk by one at each end to leave out the quotes. A quoted
        // 'userId' spanning 100..108 yields 101..107.
        val textRange = TextRange(parameterLiteral.startOffset + 1, parameterLiteral.endOffset - 1)
        return ParameterFakeElement(parameterLiteral, name, textRange)
    }

    override fun isReferenceTo(element: PsiElement): Boolean {
        // Only the name is compared, so any fake element that carries this parameter name counts.
        return element is ParameterFakeElement && element.parameterName == name
    }
}
