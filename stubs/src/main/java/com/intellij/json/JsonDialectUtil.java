// Stand-in for the IDE platform's JsonDialectUtil: tells plain JSON from its dialects.
package com.intellij.json;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class JsonDialectUtil {
  private JsonDialectUtil() {
  }

  /** True when the element's file is plain JSON, not a language derived from it. */
  public static boolean isStandardJson(PsiElement element) {
    if (element == null) return false;
    PsiFile file = element.getContainingFile();
    return (file != null ? file.getLanguage() : element.getLanguage()) == JsonLanguage.INSTANCE;
  }
}
