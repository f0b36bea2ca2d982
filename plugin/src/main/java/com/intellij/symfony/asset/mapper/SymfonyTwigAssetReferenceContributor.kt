/*
 * Attaches the Twig asset reference provider to calls whose function name is asset. Elements are
 * matched by the string names of their element types, "FUNCTION_CALL" and "IDENTIFIER".
 */
package com.intellij.symfony.asset.mapper

import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.util.elementType
import com.intellij.util.ProcessingContext

class SymfonyTwigAssetReferenceContributor : PsiReferenceContributor() {
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        registrar.registerReferenceProvider(
            // Matches Twig calls of the form asset(...)
            PlatformPatterns.psiElement().with(object : PatternCondition<PsiElement>("withElementTypeName") {
                override fun accepts(element: PsiElement, context: ProcessingContext): Boolean {
                    // Type names are compared as strings.
                    if (element.node.elementType.toString() != "FUNCTION_CALL") {
                        return false
                    }

                    val functionName = element.firstChild
                    // If there is no first child, its element type is null and reads as "null", so
                    // the element is rejected.
                    if (functionName.elementType.toString() != "IDENTIFIER") {
                        return false
                    }

                    // Only the exact, case-sensitive name asset matches.
                    return functionName.text == "asset"
                }
            }),
            SymfonyTwigAssetReferenceProvider(),
        )
    }
}
