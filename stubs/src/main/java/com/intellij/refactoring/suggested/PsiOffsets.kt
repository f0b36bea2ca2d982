// Stand-in for the IDE platform's offsets of a PSI element (com.intellij.refactoring.suggested): where its text starts and ends.
@file:JvmName("UtilsKt")

package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int
  get() = textRange.startOffset

val PsiElement.endOffset: Int
  get() = textRange.endOffset
