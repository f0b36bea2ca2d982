/*
 * Resolves an alias or table name written in a query-builder string to a TableFakeElement over the
 * literal that declares it. The enclosing call's alias-declaration argument is tried first. If its
 * trimmed contents equal the name, it resolves there with the flag set to true. Otherwise
 * findTableNameInFrom supplies the literal and the flag is false. At most one result is produced.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.PsiPolyVariantReferenceBase
import com.intellij.psi.ResolveResult
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.startOffset
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

class DqlBuilderTableReference(private val name: String, element: PsiElement, range: TextRange) : PsiPolyVariantReferenceBase<PsiElement>(element, range) {
    override fun resolve(): PsiElement? {
        // Takes the single result of multiResolve, or null when there is none.
        return multiResolve(false).firstOrNull()?.element
    }

    override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> {
        val methodReference = PsiTreeUtil.getParentOfType(element, MethodReference::class.java, true) ?: return arrayOf<ResolveResult>()

        val methodName = methodReference.name

        // case when table name == alias
        val indexes = dqlBuilderMethodsAliasDeclarationsIndexes[methodName]
        if (indexes != null) {
            val index = indexes.first()
            // Only the first registered position is checked. A missing or non-literal argument
            // there ends resolution with no results, and findTableNameInFrom is not tried.
            val table = methodReference.parameters.getOrNull(index) as? StringLiteralExpression ?: return arrayOf<ResolveResult>()
            val tableNameFromLiteral = table.contents.trim()
            if (tableNameFromLiteral == name) {
                // The range leaves out the quotes: a literal 'u' starting at offset 40 with length
                // 3 gives 41..42.
                val textRange = TextRange(table.startOffset + 1, table.startOffset + table.textLength - 1)
                val elements = arrayOf<PsiElement>(TableFakeElement(table, tableNameFromLiteral, textRange, true))
                return PsiElementResolveResult.createResults(elements)
            }
        }

        // case when table name != alias
        val table = findTableNameInFrom(methodReference, name) ?: return arrayOf<ResolveResult>()
        val textRange = TextRange(table.startOffset + 1, table.startOffset + table.textLength - 1)
        val elements = arrayOf<PsiElement>(TableFakeElement(table, name, textRange, false))
        return PsiElementResolveResult.createResults(elements)
    }
}
