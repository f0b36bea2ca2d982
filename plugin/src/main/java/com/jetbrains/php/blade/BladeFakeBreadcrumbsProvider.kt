/*
 * Claims the Blade language for breadcrumbs but rejects every element, so Blade PSI adds no
 * breadcrumb entries.
 */
package com.jetbrains.php.blade

import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider

class BladeFakeBreadcrumbsProvider : BreadcrumbsProvider {
  override fun getLanguages(): Array<Language> {
    return arrayOf(BladeLanguage)
  }

  override fun acceptElement(element: PsiElement): Boolean {
    return false
  }

  override fun getElementInfo(element: PsiElement): String {
    return ""
  }
}
