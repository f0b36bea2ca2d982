// Stand-in for the IDE platform's RegExpChar: one character of a parsed regular expression.
package org.intellij.lang.regexp.psi;

public interface RegExpChar extends RegExpClassElement {
  /** The character's code point, or -1 where it is not known. */
  int getValue();
}
