// Stand-in for the IDE platform's RegExpClassElement: an element inside a character class of a regular expression.
package org.intellij.lang.regexp.psi;

public interface RegExpClassElement extends RegExpElement {
}
