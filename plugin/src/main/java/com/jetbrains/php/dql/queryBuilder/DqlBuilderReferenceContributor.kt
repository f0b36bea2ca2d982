/*
 * Registers DqlBuilderReferenceProvider for elements matching dqlBuilderStringLiteralPattern, so
 * references in those strings come from it.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar

class DqlBuilderReferenceContributor : PsiReferenceContributor() {
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        registrar.registerReferenceProvider(dqlBuilderStringLiteralPattern, DqlBuilderReferenceProvider())
    }
}
