// Stand-in for the IDE platform's ArrangementSettingType: what a rule condition tests (entry type or modifier).
package com.intellij.psi.codeStyle.arrangement.model;

public enum ArrangementSettingType {
  TYPE, MODIFIER
}
