/*
 * Lets the built-in web server's browser URL support handle files whose base language is PHP.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.psi.PsiFile
import com.jetbrains.php.lang.PhpLanguage
import org.jetbrains.builtInWebServer.BuiltInWebBrowserUrlProvider

private class PhpWebBrowserUrlProvider : BuiltInWebBrowserUrlProvider() {
  /**
   * Compares the view provider's base language rather than the PSI file's own language.
   */
  override fun isFileOfMyLanguage(psiFile: PsiFile) = psiFile.viewProvider.baseLanguage == PhpLanguage.INSTANCE
}
