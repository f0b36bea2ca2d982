// Stand-in for the IDE platform's RegExpNumber: a number in a parsed regular expression (a quantifier bound).
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface RegExpNumber extends PsiElement {
  /** The number's text with escapes resolved. */
  @NotNull String getUnescapedText();
}
