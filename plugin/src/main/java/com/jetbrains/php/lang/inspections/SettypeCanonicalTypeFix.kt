/*
 * Quick fix that replaces a string literal with a new literal holding canonicalType, keeping the
 * original quote style.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

/**
 * canonicalType is used both in the fix's displayed name and as the new literal's content.
 */
internal class SettypeCanonicalTypeFix(private val canonicalType: String) : PsiUpdateModCommandQuickFix() {

  override fun getFamilyName(): String {
    return PhpBundle.message("intention.family.name.replace.with", canonicalType)
  }

  override fun applyFix(project: Project, psi: PsiElement, updater: ModPsiUpdater) {
    // If the target is not a StringLiteralExpression, the fix does nothing.
    val element = psi as? StringLiteralExpression ?: return
    // Passing isSingleQuote keeps the new literal in the same quote style as the one it replaces.
    val newTypeLiteral = PhpPsiElementFactory.createStringLiteralExpression(project, canonicalType, element.isSingleQuote)
    element.replace(newTypeLiteral)
  }
}
