// Stand-in for the IDE platform's BuiltInWebBrowserUrlProvider: gives the built-in web server's URL for files of one
// language, so they open in a browser through that server (no server runs here).
package org.jetbrains.builtInWebServer;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public abstract class BuiltInWebBrowserUrlProvider {
  protected abstract boolean isFileOfMyLanguage(@NotNull PsiFile psiFile);

  /** Whether this provider serves the file. */
  public boolean canHandleElement(@NotNull PsiFile psiFile) {
    return isFileOfMyLanguage(psiFile);
  }
}
