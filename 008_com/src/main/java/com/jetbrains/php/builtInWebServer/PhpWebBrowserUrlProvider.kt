/*
 * Makes the built-in web server's browser URLs apply to files in the PHP language.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.lang.Language
import com.jetbrains.php.lang.PhpLanguage
import org.jetbrains.builtInWebServer.BuiltInWebBrowserUrlProvider

internal class PhpWebBrowserUrlProvider : BuiltInWebBrowserUrlProvider() {
  override fun isMyLanguage(language: Language) = language == PhpLanguage.INSTANCE
}
