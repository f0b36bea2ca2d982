// Stand-in for the IDE platform's Kotlin PSI helpers: an element's start and end offsets, and its children of a type.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int
  get() = textRange.startOffset

val PsiElement.endOffset: Int
  get() = textRange.endOffset

inline fun <reified T : PsiElement> PsiElement.childrenOfType(): List<T> =
  PsiTreeUtil.getChildrenOfTypeAsList(this, T::class.java)
