// Stand-in for the grammar checker's PSI helpers: runs of similar comments that belong together.
package com.intellij.grazie.utils

import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace

/**
 * The element and the siblings before and after it that the filter accepts, as long as only
 * whitespace without a blank line stands between them.
 */
fun getNotSoDistantSimilarSiblings(element: PsiElement, filter: (PsiElement) -> Boolean): List<PsiElement> {
  fun near(ws: PsiElement?) = ws is PsiWhiteSpace && ws.text.count { it == '\n' } <= 1
  val before = ArrayList<PsiElement>()
  var prev = element.prevSibling
  while (near(prev) && prev?.prevSibling != null && filter(prev.prevSibling)) {
    before.add(0, prev.prevSibling)
    prev = prev.prevSibling.prevSibling
  }
  val result = ArrayList<PsiElement>(before)
  result.add(element)
  var next = element.nextSibling
  while (near(next) && next?.nextSibling != null && filter(next.nextSibling)) {
    result.add(next.nextSibling)
    next = next.nextSibling.nextSibling
  }
  return result
}
