// Stand-in for the RegExp plugin's RegExpPattern: the alternatives of a regular expression (or of a group).
package org.intellij.lang.regexp.psi;

public interface RegExpPattern extends RegExpElement {
  /** The pattern's text with the host string's escapes undone. */
  default String getUnescapedText() {
    return getText();
  }
}
