/*
 * Links each string key of the property array in a PHP clone-with expression to the matching
 * properties that the clone allows. The contributor registers one provider for every string
 * literal. The provider walks up to the enclosing clone and checks that the literal is a key of
 * that clone's with-properties array. It then returns one reference for each allowed property
 * whose name equals the literal's contents.
 */
package com.jetbrains.php.lang

import com.intellij.openapi.util.TextRange
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.util.ProcessingContext
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.elements.impl.PhpCloneImpl

class PhpClonePropertiesReferenceContributor : PsiReferenceContributor() {
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        // Matches every string literal, and the provider does all of the narrowing.
        registrar.registerReferenceProvider(
            PlatformPatterns.psiElement<StringLiteralExpression>(StringLiteralExpression::class.java),
            PhpClonePropertiesReferenceProvider(),
        )
    }

    private class PhpClonePropertiesReferenceProvider : PsiReferenceProvider() {
        override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
            if (element !is StringLiteralExpression) return PsiReference.EMPTY_ARRAY
            val cloneImpl = PhpPsiUtil.getParentOfClass(element, PhpCloneImpl::class.java) ?: return PsiReference.EMPTY_ARRAY
            val withProperties = cloneImpl.getWithProperties() ?: return PsiReference.EMPTY_ARRAY
            if (!(withProperties is ArrayCreationExpression)) return PsiReference.EMPTY_ARRAY
            // Only a literal that is itself an array key counts, so one used as a value or nested
            // elsewhere in the clone gets nothing.
            if (!withProperties.getHashElements().any { e -> e.getKey() == element }) return PsiReference.EMPTY_ARRAY

            // Several allowed properties may share a name, so this can yield zero, one or more
            // references.
            val field = PhpCloneImpl.getAllowedProperties(cloneImpl).filter { f -> f.getName() == element.contents }
            val range = TextRange.create(element.textRangeInParent.startOffset + 1, element.textRangeInParent.endOffset - 1)
            return field.map { ref ->
                object : PsiReferenceBase<PsiElement?>(element, range) {
                    // Each reference resolves to the property captured when it was built, without
                    // a fresh lookup.
                    override fun resolve() = ref
                }
            }.toTypedArray()
        }
    }
}
