/*
 * Stands in for a named parameter inside a PHP string literal, so it can be renamed and compared
 * like a real PSI element. It reports the given range as its text range and offset. Renaming
 * rewrites only that parameter's text within the literal's contents and swaps in a new literal.
 * Equality rests on the name and the range, while equivalence rests on the name alone.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.RenameableFakePsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import javax.swing.Icon

internal class ParameterFakeElement(
    private val param: StringLiteralExpression,
    val parameterName: String,
    private val range: TextRange,
) : RenameableFakePsiElement(param) {
    override fun setName(newName: String): PsiElement {
        // Only the occurrence of the old name at range is replaced.
        val start = range.startOffset - param.textRange.startOffset - param.valueRange.startOffset
        val newContent = param.contents.replaceRange(start, start + parameterName.length, newName)
        val newLiteral = PhpPsiElementFactory.createStringLiteralExpression(param.project, newContent, param.isSingleQuote)
        param.replace(newLiteral)
        return ParameterFakeElement(newLiteral, parameterName, range)
    }

    override fun getName(): String = parameterName

    override fun getIcon(): Icon? = null

    override fun getTextRange(): TextRange = range

    override fun getTextOffset(): Int = range.startOffset

    override fun getTypeName(): String = PhpBundle.message("doctrine.query.builder.parameter.name")

    /**
     * The range is ignored here, so every occurrence of the same parameter name counts as the same
     * element.
     */
    override fun isEquivalentTo(another: PsiElement?): Boolean = another is ParameterFakeElement && another.parameterName == parameterName

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ParameterFakeElement
        if (range.equals(other.range) != true) return false
        return parameterName == other.parameterName
    }

    override fun hashCode(): Int {
        // Hash uses only the fields that equals compares.
        var result = parameterName.hashCode()
        result = 31 * result + range.hashCode()
        return result
    }
}
