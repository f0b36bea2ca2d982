/*
 * Links the name literal in a setParameter-style call to the places where that parameter is used
 * in queries. collectUsedParameters gathers those uses from the enclosing method call. Completion
 * lists every collected name, and resolution turns the first use into a ParameterFakeElement over
 * the name inside the query literal.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

class DqlBuilderParameterReferenceFromSetParameters(private val name: String, elem: StringLiteralExpression, range: TextRange) : PsiReferenceBase<PsiElement>(elem, range) {

    override fun getVariants(): Array<Any> {
        // Strict lookup skips the literal itself and takes the nearest enclosing method call. With
        // no such call there are no variants.
        val methodReference = PsiTreeUtil.getParentOfType(element, MethodReference::class.java, true) ?: return arrayOf<Any>()
        val mapping = collectUsedParameters(methodReference)
        return mapping.keys.map {
            LookupElementBuilder.create(it).withIcon(AllIcons.Nodes.Parameter)
        }.toTypedArray()
    }

    override fun resolve(): PsiElement? {
        val methodReference = PsiTreeUtil.getParentOfType(element, MethodReference::class.java, true) ?: return null
        val mapping = collectUsedParameters(methodReference)
        // An unused name gives an empty list, so resolve returns null. When there are several
        // uses, only the first is returned.
        val elements = mapping[name] ?: emptyList()
        return elements.map {
            // The range inside the literal is shifted by the literal's start offset, and
            // starts one character later to step past the parameter's colon.
            val range = TextRange(it.rangeInLiteral.startOffset + 1, it.rangeInLiteral.endOffset)
                .shiftRight(it.literalExpression.textRange.startOffset)
            ParameterFakeElement(it.literalExpression, name, range)
        }.firstOrNull()
    }
}
