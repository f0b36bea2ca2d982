/*
 * Stands in for a table name written as a PHP string literal, so it can be renamed and compared
 * like a PSI element. It reports the given range as its text range and offset. Renaming replaces
 * the literal's entire contents with the new name, keeps the original quote style, and returns a
 * new element that wraps the new literal.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.RenameableFakePsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import javax.swing.Icon

internal class TableFakeElement(
    private val param: StringLiteralExpression,
    val tableName: String,
    private val range: TextRange,
    val isMiddleDeclaration: Boolean,
) : RenameableFakePsiElement(param) {
    override fun setName(newName: String): PsiElement {
        // Unlike parameter renaming, nothing is spliced here: the new literal holds just newName.
        val newLiteral = PhpPsiElementFactory.createStringLiteralExpression(param.project, newName, param.isSingleQuote)
        param.replace(newLiteral)
        return TableFakeElement(newLiteral, tableName, range, isMiddleDeclaration)
    }

    override fun getName(): String = tableName

    override fun getIcon(): Icon? = null

    override fun getTextRange(): TextRange = range

    override fun getTextOffset(): Int = range.startOffset

    override fun getTypeName(): String = PhpBundle.message("doctrine.query.builder.table.name")

    /**
     * Equivalence also requires the same range, so two occurrences of one table name stay
     * distinct.
     */
    override fun isEquivalentTo(another: PsiElement?): Boolean = another is TableFakeElement && another.tableName == tableName && another.range == range

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TableFakeElement
        if (range.equals(other.range) != true) return false
        return tableName == other.tableName
    }

    override fun hashCode(): Int {
        var result = param.hashCode()
        result = 31 * result + tableName.hashCode()
        result = 31 * result + range.hashCode()
        return result
    }
}
