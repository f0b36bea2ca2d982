// Stand-in for the IDE platform's RegExpCharRange: a range such as a-z inside a character class.
package org.intellij.lang.regexp.psi;

public interface RegExpCharRange extends RegExpClassElement {
  RegExpChar getFrom();

  /** The end of the range, or null where it is missing. */
  RegExpChar getTo();
}
