// Stand-in for the IDE platform's PSI documentation target: documentation shown for a PSI element through the documentation providers.
package com.intellij.lang.documentation.psi

import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.PsiElement

class PsiElementDocumentationTarget(val targetElement: PsiElement, val sourceElement: PsiElement?) : DocumentationTarget

fun createPsiDocumentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget =
  PsiElementDocumentationTarget(element, originalElement)
