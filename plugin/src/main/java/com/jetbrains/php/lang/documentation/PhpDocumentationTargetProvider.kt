/*
 * Turns a PHP reference into documentation targets, one per resolved element. PHP references are
 * resolved with multiResolve, and unresolved results are dropped. Other poly-variant references
 * are resolved only when their language is PHP or a kind of it, and every other element yields
 * nothing. The single-target entry point runs the same path in first-only mode and takes the first
 * result.
 */
package com.jetbrains.php.lang.documentation

import com.intellij.lang.documentation.psi.createPsiDocumentationTarget
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.PsiDocumentationTargetProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.ResolveResult
import com.jetbrains.php.lang.PhpLanguage
import com.jetbrains.php.lang.psi.elements.PhpReference

class PhpDocumentationTargetProvider : PsiDocumentationTargetProvider {
  override fun documentationTargets(element: PsiElement, originalElement: PsiElement?): List<DocumentationTarget> {
    return documentationTargets(element, originalElement, false)
  }

  private fun documentationTargets(element: PsiElement, originalElement: PsiElement?, firstOnly: Boolean): List<DocumentationTarget> {
    val documentationTargets = when (element) {
      is PhpReference -> {
        val resolvedElements = getResolvedElements(element)
        // A reference that resolves to nothing yields no targets, so documentationTarget returns
        // null.
        if (resolvedElements.isEmpty()) return emptyList()
        if (firstOnly) {
          resolvedElements.take(1).toDocumentationTargets(originalElement)
        } else {
          // The original element is kept only when resolution is unambiguous. With two or more
          // candidates, each target is created with a null original element.
          val originForSingle = if (resolvedElements.size == 1) originalElement else null
          resolvedElements.toDocumentationTargets(originForSingle)
        }
      }
      is PsiPolyVariantReference -> {
        if (element.language.isKindOf(PhpLanguage.INSTANCE)) {
          val multiResolve = element.multiResolve(false)
          // This branch ignores firstOnly, so every resolved element becomes a target even when
          // documentationTarget needs only the first.
          multiResolve.mapNotNull { it.element }.toDocumentationTargets(originalElement)
        } else emptyList()
      }
      else -> emptyList()
    }
    return documentationTargets
  }

  private fun getResolvedElements(element: PhpReference): List<PsiElement> {
    val multiResolve = element.multiResolve(false)
    return multiResolve.mapNotNull(ResolveResult::getElement)
  }

  private fun Collection<PsiElement>.toDocumentationTargets(originalElement: PsiElement?): List<DocumentationTarget> {
    return map { element -> createPsiDocumentationTarget(element, originalElement) }
  }

  override fun documentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget? {
    return documentationTargets(element, originalElement, true).firstOrNull()
  }
}
