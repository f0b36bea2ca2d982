// Stand-in for the IDE platform's Kotlin PSI helper elementType: the element type of a PSI element's tree node.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

val PsiElement.elementType: IElementType?
  get() = node?.elementType
