/*
 * Resolves a parameter name to the query-builder literals whose DQL uses a placeholder of that
 * name, the reverse direction of the reference from the query.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.PsiPolyVariantReferenceBase
import com.intellij.psi.ResolveResult
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.lang.psi.elements.MethodReference

internal class DqlBuilderPlaceholderReferenceFromSetParameters(
  private val name: String,
  element: PsiElement,
  range: TextRange
) : PsiPolyVariantReferenceBase<PsiElement>(element, range) {

  override fun resolve(): PsiElement? {
    return multiResolve(false).firstOrNull()?.element
  }

  override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> {
    // The search starts from the nearest method call enclosing element, not element itself; if
    // there is none, the result is empty.
    val calledMethod = PsiTreeUtil.getParentOfType(element, MethodReference::class.java, true) ?: return arrayOf()
    // Names are map keys, so the filter leaves at most one entry.
    val usedParameters = collectUsedParameters(calledMethod).filter { it.key == name }
    return PsiElementResolveResult.createResults(usedParameters.values.flatten().map { it.literalExpression })
  }
}
