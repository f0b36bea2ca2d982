/*
 * Formats Blade HTML as plain HTML, but as a delegating builder it yields to others for elements
 * whose grandparent is a script tag.
 */
package com.jetbrains.php.blade.formatter

import com.intellij.formatting.DelegatingFormattingModelBuilder
import com.intellij.lang.html.HtmlFormattingModelBuilder
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlTag
import com.intellij.xml.util.HtmlUtil

class BladeHtmlFormattingModelBuilder : HtmlFormattingModelBuilder(), DelegatingFormattingModelBuilder {
  override fun dontFormatMyModel(): Boolean {
    return false
  }

  override fun dontFormatMyModel(element: PsiElement): Boolean {
    val parent = element.parent
    // The safe cast turns a missing or non-tag grandparent into null.
    val element = parent?.parent
    return HtmlUtil.isScriptTag(element as? XmlTag)
  }
}
