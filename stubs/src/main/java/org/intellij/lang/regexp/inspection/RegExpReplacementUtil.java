// Stand-in for the RegExp plugin's RegExpReplacementUtil: replaces a regular expression element by new text in its host.
package org.intellij.lang.regexp.inspection;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;

public final class RegExpReplacementUtil {
  private RegExpReplacementUtil() {
  }

  /** Replaces the element with the text parsed as its file's language (the element of its kind there, else the parsed
   * pattern); in an injected file, as every edit there, this goes through to the host string. */
  public static void replaceInContext(PsiElement element, String text) {
    PsiFile parsed = PsiFileFactory.getInstance(element.getProject()).createFileFromText("_", element.getContainingFile().getLanguage(), text);
    PsiElement same = PsiTreeUtil.findElementOfClassAtRange(parsed, 0, text.length(), element.getClass());
    element.replace(same != null ? same : parsed.getFirstChild());
  }
}
