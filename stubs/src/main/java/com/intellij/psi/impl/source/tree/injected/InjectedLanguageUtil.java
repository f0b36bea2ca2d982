// Stand-in for the IDE platform's InjectedLanguageUtil: no language is injected into another here.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class InjectedLanguageUtil {
  /** Set on an injected file that was glued together from several pieces of host text. */
  public static final com.intellij.openapi.util.Key<Boolean> FRANKENSTEIN_INJECTION = com.intellij.openapi.util.Key.create("FRANKENSTEIN_INJECTION");

  private InjectedLanguageUtil() {
  }


  public static boolean isInInjectedLanguagePrefixSuffix(@NotNull PsiElement element) {
    return false;
  }

  /** The element at the offset (no injected file here, so the file's own element). */
  public static PsiElement findElementAtNoCommit(@NotNull com.intellij.psi.PsiFile file, int offset) {
    return file.findElementAt(offset);
  }
}
