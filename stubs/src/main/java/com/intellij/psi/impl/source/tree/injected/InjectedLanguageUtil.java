// Stand-in for the IDE platform's InjectedLanguageUtil: questions about injected files, answered by the InjectedLanguageManager stand-in.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class InjectedLanguageUtil {
  /** Set on an injected file that was glued together from several pieces of host text. */
  public static final com.intellij.openapi.util.Key<Boolean> FRANKENSTEIN_INJECTION = com.intellij.openapi.util.Key.create("FRANKENSTEIN_INJECTION");

  private InjectedLanguageUtil() {
  }


  /** Whether the element of an injected file lies wholly in the prefixes and suffixes that the injection added. */
  public static boolean isInInjectedLanguagePrefixSuffix(@NotNull PsiElement element) {
    return com.intellij.lang.injection.InjectedLanguageManager.getInstance(element.getProject()).isInPrefixOrSuffix(element);
  }

  /** The element at the offset: in the file injected there, else the file's own. */
  public static PsiElement findElementAtNoCommit(@NotNull com.intellij.psi.PsiFile file, int offset) {
    PsiElement injected = com.intellij.lang.injection.InjectedLanguageManager.getInstance(file.getProject()).findInjectedElementAt(file, offset);
    return injected != null ? injected : file.findElementAt(offset);
  }
}
