// Stand-in for the IDE platform's InjectedLanguageManager: text of injected fragments; here nothing is injected.
package com.intellij.lang.injection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;

public class InjectedLanguageManager {
  private static final InjectedLanguageManager INSTANCE = new InjectedLanguageManager();

  public static InjectedLanguageManager getInstance(Project project) {
    return INSTANCE;
  }

  /** Visits each file injected in the host; nothing is injected here, so the visitor is never called. */
  public void enumerateEx(PsiElement host, com.intellij.psi.PsiFile containingFile, boolean probeUp,
                          PsiLanguageInjectionHost.InjectedPsiVisitor visitor) {
  }

  public String getUnescapedText(PsiElement element) {
    return element.getText();
  }

  /** The host that the injected element lives in; none here, as nothing is injected. */
  public PsiLanguageInjectionHost getInjectionHost(PsiElement element) {
    return null;
  }

  /** The file that holds the element, outside any injection (here: its own file). */
  public com.intellij.psi.PsiFile getTopLevelFile(PsiElement element) {
    return element.getContainingFile();
  }

  /** The host offset of an offset in an injected file (here: the same offset). */
  public int injectedToHost(PsiElement injectedContext, int injectedOffset) {
    return injectedOffset;
  }

  /** The files injected into the host with their ranges; nothing is injected here. */
  public java.util.List<com.intellij.openapi.util.Pair<PsiElement, com.intellij.openapi.util.TextRange>> getInjectedPsiFiles(PsiElement host) {
    return null;
  }

  /** The read-only ranges (prefixes and suffixes) of an injected document; none here. */
  public java.util.List<com.intellij.openapi.util.TextRange> getNonEditableFragments(com.intellij.injected.editor.DocumentWindow window) {
    return java.util.List.of();
  }

  /** Whether the file is an injected fragment; nothing is injected here. */
  public boolean isInjectedFragment(com.intellij.psi.PsiFile file) {
    return false;
  }
}
