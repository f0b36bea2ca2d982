// Stand-in for the IDE platform's RegExpGroup: an element of a parsed regular expression.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpGroup extends PsiElement {
  /** A plain or named group captures; (?:...), lookarounds and the like don't. */
  default boolean isCapturing() {
    String text = getText();
    return !text.startsWith("(?") || isAnyNamedGroup();
  }

  /** A group named in any of the syntaxes: (?<name>...), (?'name'...), (?P<name>...). */
  default boolean isAnyNamedGroup() {
    String text = getText();
    return text.startsWith("(?P<") || text.startsWith("(?'") ||
           text.startsWith("(?<") && !text.startsWith("(?<=") && !text.startsWith("(?<!");
  }

  /** The pattern inside the group's parentheses. */
  default RegExpPattern getPattern() {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof RegExpPattern) return (RegExpPattern)child;
    }
    return null;
  }
}
