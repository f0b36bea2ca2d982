// Stand-in for the IDE platform's RegExpClass: a character class [...] of a regular expression.
package org.intellij.lang.regexp.psi;

public interface RegExpClass extends RegExpClassElement {
  boolean isNegated();

  RegExpClassElement[] getElements();
}
