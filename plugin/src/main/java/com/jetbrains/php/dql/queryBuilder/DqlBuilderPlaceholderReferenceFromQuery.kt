/*
 * Resolves a placeholder written inside a DQL fragment to the literal naming that parameter in a
 * setParameter call enclosing it in the same chain; the lookup is recomputed on each resolve.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.PsiPolyVariantReferenceBase
import com.intellij.psi.ResolveResult

internal class DqlBuilderPlaceholderReferenceFromQuery(
  private val name: String,
  element: PsiElement,
  range: TextRange
) : PsiPolyVariantReferenceBase<PsiElement>(element, range) {
  override fun resolve(): PsiElement? {
    return multiResolve(false).firstOrNull()?.element
  }

  override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> {
    val parameters = collectSetParameters(element)
    // A name that no setParameter call sets yields an empty result.
    val expression = parameters[name] ?: return arrayOf()
    return PsiElementResolveResult.createResults(expression)
  }
}
