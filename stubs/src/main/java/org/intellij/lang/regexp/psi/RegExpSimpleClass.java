// Stand-in for the IDE platform's RegExpSimpleClass: a predefined class such as \d, \s or the dot.
package org.intellij.lang.regexp.psi;

public interface RegExpSimpleClass extends RegExpClassElement {
  enum Kind {
    ANY, DIGIT, NON_DIGIT, WORD, NON_WORD, SPACE, NON_SPACE, HORIZONTAL_SPACE, NON_HORIZONTAL_SPACE, VERTICAL_SPACE,
    NON_VERTICAL_SPACE, XML_NAME_START, NON_XML_NAME_START, XML_NAME_PART, NON_XML_NAME_PART
  }

  Kind getKind();
}
