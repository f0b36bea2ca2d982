/*
 * Quick fix that rewrites a cast expression to use the given standard cast: it takes the reported
 * element's parent unary expression, rebuilds it as the standard cast applied to the operand's
 * text, and replaces the whole expression with the parsed result.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.UnaryExpression

internal class NonStandardCastFix(private val standardCast: String) : PsiUpdateModCommandQuickFix() {
    override fun getFamilyName(): @IntentionFamilyName String {
        return PhpBundle.message("intention.family.name.replace.with", "($standardCast)")
    }

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
        val parent = element.parent
        if (parent !is UnaryExpression) return
        // A parent that is not a unary expression, or has no operand, leaves the code unchanged.
        val expression = parent.value ?: return

        val expr = PhpPsiElementFactory.createPhpPsiFromText(
            project,
            UnaryExpression::class.java,
            "($standardCast) ${expression.text}"
        )

        parent.replace(expr)
    }
}
