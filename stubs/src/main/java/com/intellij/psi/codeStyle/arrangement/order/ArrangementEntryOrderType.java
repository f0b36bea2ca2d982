// Stand-in for the IDE platform's ArrangementEntryOrderType: how entries inside a group are ordered.
package com.intellij.psi.codeStyle.arrangement.order;

public enum ArrangementEntryOrderType {
  KEEP, BY_NAME, DEPTH_FIRST, BREADTH_FIRST
}
