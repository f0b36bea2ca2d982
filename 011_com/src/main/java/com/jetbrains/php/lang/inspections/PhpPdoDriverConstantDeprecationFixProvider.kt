package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpNamedElement

class PhpPdoDriverConstantDeprecationFixProvider : PhpDeprecationQuickFixesProvider {
    override fun createFixes(deprecatedReference: PsiElement, deprecatedElement: PhpNamedElement): Collection<LocalQuickFix> {
        // Returns no fixes unless the deprecated element is a constant declared directly on \PDO
        // with a known replacement.
        if (deprecatedElement !is Field) return emptyList()
        val containingClass = deprecatedElement.getContainingClass() ?: return emptyList()
        // Class names are compared with PhpLangUtil.equalsClassNames rather than ==, as PHP class
        // names ignore case.
        if (!PhpLangUtil.equalsClassNames(containingClass.getFQN(), "\\PDO")) return emptyList()
        val constantName = deprecatedElement.getName()
        val replacementFqn = DEPRECATED_PDO_DRIVER_CONSTANTS[constantName] ?: return emptyList()
        return listOf(PdoDriverConstantFix(replacementFqn))
    }
}
