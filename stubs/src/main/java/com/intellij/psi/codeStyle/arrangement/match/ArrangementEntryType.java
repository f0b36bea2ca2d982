// Stand-in for the IDE platform's ArrangementEntryType: the kinds of arrangement entry.
package com.intellij.psi.codeStyle.arrangement.match;

public enum ArrangementEntryType {
  NAMESPACE, CLASS, INTERFACE, TRAIT, CONST, FIELD, CONSTRUCTOR, METHOD
}
