/*
 * Gives go-to-target popups a presentation for PHP named elements, choosing the rendering that
 * appends method names when the listed targets have different names.
 */
package com.jetbrains.php.lang.findUsages

import com.intellij.codeInsight.navigation.GotoTargetPresentationProvider
import com.intellij.ide.util.PsiElementRenderingInfo
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.elements.PhpNamedElement

internal class PhpGotoTargetPresentationProvider : GotoTargetPresentationProvider {
  override fun getTargetPresentation(
    element: PsiElement,
    differentNames: Boolean,
  ): TargetPresentation? {
    // An element that is not a PhpNamedElement gets null.
    return (element as? PhpNamedElement)?.let {
      PsiElementRenderingInfo.targetPresentation(
        it,
        if (differentNames) PhpNamedElementRenderingInfo.DIFFERENT_NAMES
        else PhpNamedElementRenderingInfo.SAME_NAMES,
      )
    }
  }
}
