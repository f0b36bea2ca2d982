// Stand-in for the IDE platform's ArrangementModifier: the modifiers an arrangement rule can ask for.
package com.intellij.psi.codeStyle.arrangement.match;

public enum ArrangementModifier {
  PUBLIC, PROTECTED, PRIVATE, STATIC, FINAL, ABSTRACT
}
