/*
 * Lets the built-in server's browser URL provider accept files whose base language, taken from the
 * view provider, is PHP.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.psi.PsiFile
import com.jetbrains.php.lang.PhpLanguage
import org.jetbrains.builtInWebServer.BuiltInWebBrowserUrlProvider

internal class PhpWebBrowserUrlProvider : BuiltInWebBrowserUrlProvider() {
  override fun isFileOfMyLanguage(psiFile: PsiFile) = psiFile.viewProvider.baseLanguage == PhpLanguage.INSTANCE
}
