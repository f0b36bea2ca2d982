/*
 * Resolves a field name inside a Doctrine query-builder string to the PHP Field it names. It first
 * resolves the table alias through variableReference, then finds the method call around that alias
 * declaration. From the call's first argument it works out the entity class. multiResolve then
 * looks up fieldName in that class, and resolve returns the first match.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.PsiPolyVariantReferenceBase
import com.intellij.psi.PsiReference
import com.intellij.psi.ResolveResult
import com.intellij.psi.impl.source.resolve.reference.impl.PsiMultiReference
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

class DqlBuilderFieldReference(private val variableReference: DqlBuilderTableReference, private val fieldName: String, element: PsiElement, range: TextRange)
    : PsiPolyVariantReferenceBase<PsiElement>(element, range) {

    override fun resolve(): PsiElement? {
        return multiResolve(false).firstOrNull()?.element
    }

    /**
     * Works out the entity class behind the alias, or returns null when the alias does not resolve
     * or has no enclosing method call.
     */
    fun resolveClass(): PhpClass? {
        val resolve = variableReference.resolve()

        if (resolve != null) {
            val parentOfType = PsiTreeUtil.getParentOfType(resolve, MethodReference::class.java, true)

            if (parentOfType != null) {
                // A call with no arguments gives null at once, with no fallback.
                val firstArg = parentOfType.parameters.firstOrNull() ?: return null

                // For from(), a Foo::class argument returns its resolved class, or null, without
                // reaching the fallback. A string literal falls through to the fallback only when
                // it does not resolve to a class.
                if (parentOfType.name == "from") {
                    if (firstArg is ClassConstantReference) {
                        val classReference = firstArg.classReference

                        return ((classReference as? ClassReference)?.resolve() as? PhpClass)
                    }

                    if (firstArg is StringLiteralExpression) {
                        val resolve1 = firstArg.references.firstOrNull()?.resolve()
                        val ref = resolve1 as? PhpClass

                        if (ref != null) return ref
                    }
                } else if (resolve is TableFakeElement && resolve.isMiddleDeclaration) {
                    // reference located just before the end of the first argument
                    val ref: PsiReference? = firstArg.findReferenceAt(firstArg.textLength - 2)

                    // For a quoted literal such as 'u.address', offset textLength-2 lands on the
                    // last character before the closing quote. That is inside the joined field
                    // name.
                    if (ref is DqlBuilderFieldReference) {
                        return resolveFieldClass(ref)
                    } else if (ref is PsiMultiReference) {
                        // Overlapping references are scanned, and the first field reference wins.
                        ref.references.forEach {
                            if (it is DqlBuilderFieldReference) {
                                return resolveFieldClass(it)
                            }
                        }
                    }
                }

                // Used when neither branch above produced a class.
                return findTypeCommentClass(firstArg)
            }
        }

        return null
    }

    /**
     * Returns the first class the index finds for any of the resolved field's type names. Null
     * index entries are skipped.
     */
    private fun resolveFieldClass(ref: DqlBuilderFieldReference): PhpClass? {
        val resolvedField = ref.resolve()

        if (resolvedField is PhpTypedElement) {
            for (type in resolvedField.type.types) {
                for (registeredClass in PhpIndex.getInstance(resolvedField.project).getAnyByFQN(type)) {
                    return registeredClass ?: continue
                }
            }
        }

        return null
    }

    /**
     * An empty array means unresolved. resolve() then gives null.
     */
    override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> {
        val klass = resolveClass() ?: return arrayOf()
        val field: Field = klass.findFieldByName(fieldName, false) ?: return arrayOf()

        return PsiElementResolveResult.createResults(field)
    }
}
