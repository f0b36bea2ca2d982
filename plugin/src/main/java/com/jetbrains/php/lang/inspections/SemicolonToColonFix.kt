/*
 * Quick fix that replaces the target element with a colon token, built by parsing a throwaway PHP
 * snippet.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory

/**
 * A singleton object works because the fix keeps no state.
 */
internal object SemicolonToColonFix : PsiUpdateModCommandQuickFix() {
  override fun getFamilyName(): String {
    return PhpBundle.message("intention.family.name.replace.with", ":")
  }

  override fun applyFix(project: Project, psi: PsiElement, updater: ModPsiUpdater) {
    // The ternary snippet only serves to yield an opCOLON token. If the factory finds none, the
    // element is left unchanged.
    val colon = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opCOLON, "1?1:1;")
    if (colon != null) {
      psi.replace(colon)
    }
  }
}
