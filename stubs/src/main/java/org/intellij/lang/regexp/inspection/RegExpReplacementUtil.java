// Stand-in for the RegExp plugin's RegExpReplacementUtil: replaces a regular expression element by new text in its host.
package org.intellij.lang.regexp.inspection;

import com.intellij.psi.PsiElement;

public final class RegExpReplacementUtil {
  private RegExpReplacementUtil() {
  }

  /** Replaces the element with the text; nothing is injected here, so there is no host text to edit. */
  public static void replaceInContext(PsiElement element, String text) {
  }
}
