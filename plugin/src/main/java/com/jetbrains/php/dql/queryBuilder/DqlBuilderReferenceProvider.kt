/*
 * Decides which references a string literal argument of a query-builder call gets, from the method
 * name and the literal's argument position. Arguments of from, delete and update become class or
 * table references. setParameter names become parameter references. Query-text arguments listed in
 * dqlBuilderMethodsQueryIndexes are parsed as DQL and walked, so each alias, field and named
 * parameter inside them gets its own reference.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.php.dql.psi.DqlJoinAssociationPathExpression
import com.jetbrains.php.dql.psi.DqlNamedParameter
import com.jetbrains.php.dql.psi.DqlStateFieldPathExpression
import com.jetbrains.php.dql.psi.impl.DqlRecursiveVisitor
import com.jetbrains.php.lang.PhpCallbackReferenceBase
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

class DqlBuilderReferenceProvider : PsiReferenceProvider() {

    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
        val stringLiteral = element as? StringLiteralExpression ?: return PsiReference.EMPTY_ARRAY
        // Quotes count toward the length, so empty literals such as '' are dropped here.
        if (stringLiteral.textLength < 3) return PsiReference.EMPTY_ARRAY

        val calledMethod = PsiTreeUtil.getParentOfType(stringLiteral, MethodReference::class.java, true) ?: return PsiReference.EMPTY_ARRAY

        // This is -1 when the literal is not itself one of the call's arguments.
        val parameterIndex = calledMethod.parameters.indexOf(element)

        // from needs the literal as a direct argument, while delete and update accept it at any
        // position, including -1.
        if ((parameterIndex != -1 && calledMethod.name == "from") || calledMethod.name == "delete" || calledMethod.name == "update") {
            if (parameterIndex == 0) {
                return arrayOf((PhpCallbackReferenceBase.createClassReference(stringLiteral, false) as? PsiReference) ?: return PsiReference.EMPTY_ARRAY)
            }
            // Any other position is an alias. For 'u' the contents are u, and the range 1..2
            // covers it just after the opening quote.
            val tableName = stringLiteral.contents.trim()
            return arrayOf(DqlBuilderTableReference(tableName, stringLiteral, TextRange(1, 1 + tableName.length)))
        }
        // Every literal argument of setParameter, whatever its position, is treated as a parameter
        // name.
        if (calledMethod.name == "setParameter") {
            val tableName = stringLiteral.contents.trim()
            return arrayOf(DqlBuilderParameterReferenceFromSetParameters(tableName, stringLiteral, TextRange(1, 1 + tableName.length)))
        }
        // Only the argument positions registered for this method hold query text, and anything
        // else gets no references.
        val indexes = dqlBuilderMethodsQueryIndexes[calledMethod.name] ?: return PsiReference.EMPTY_ARRAY
        if (parameterIndex !in indexes) return PsiReference.EMPTY_ARRAY

        return processQuery(element)
    }

    private fun processQuery(element: StringLiteralExpression): Array<PsiReference> {
        val references = mutableListOf<PsiReference>()
        // Query text that cannot be parsed yields no references.
        val psi = parseDql(element) ?: return PsiReference.EMPTY_ARRAY

        psi.accept(object : DqlRecursiveVisitor() {
            override fun visitStateFieldPathExpression(o: DqlStateFieldPathExpression) {
                val identificationVariable: PsiElement = o.identificationVariable
                val syntaxVariable: PsiElement = o.stateField
                processVariableAndField(identificationVariable, syntaxVariable)
            }

            override fun visitJoinAssociationPathExpression(o: DqlJoinAssociationPathExpression) {
                val identificationVariable = o.identificationVariable
                // Join paths without a collection-valued association field add nothing.
                val associationField = o.collectionValuedAssociationField?.fieldIdentificationVariable ?: return
                processVariableAndField(identificationVariable, associationField)
            }

            override fun visitNamedParameter(param: DqlNamedParameter) {
                val textRange = getQueryElementTextRange(param)
                // The range starts one past the range from getQueryElementTextRange to skip the
                // colon, so ':id' at 10..13 becomes 11..13, covering 'id'.
                references.add(DqlBuilderParameterReferenceFromQuery(param.name(), element, TextRange(textRange.startOffset + 1, textRange.endOffset)))
            }

            fun processVariableAndField(variable: PsiElement, field: PsiElement) {
                val variableRange = getQueryElementTextRange(variable)
                val fieldRange = getQueryElementTextRange(field)
                // Each alias.field pair adds the alias reference first, then a field reference
                // that is handed that same alias reference.
                val tableReference = DqlBuilderTableReference(variable.text, element, variableRange)
                references.add(tableReference)
                references.add(DqlBuilderFieldReference(tableReference, field.text, element, fieldRange))
            }
        })

        return references.toTypedArray()
    }

}
