/*
 * Turns on embedded CSS only for the Blade HTML language.
 */
package com.jetbrains.php.blade.html

import com.intellij.lang.Language
import com.intellij.psi.css.EmbeddedCssProvider

class BladeHtmlEmbeddedCssProvider : EmbeddedCssProvider() {
  override fun enableEmbeddedCssFor(language: Language): Boolean {
    return language is BladeHTMLLanguage
  }
}
