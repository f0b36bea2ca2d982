// Stand-in for the IDE platform's ArrangementGroupingType: the kinds of member grouping.
package com.intellij.psi.codeStyle.arrangement.group;

public enum ArrangementGroupingType {
  GETTERS_AND_SETTERS, OVERRIDDEN_METHODS, DEPENDENT_METHODS
}
