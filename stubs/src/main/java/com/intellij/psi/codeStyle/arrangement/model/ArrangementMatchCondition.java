// Stand-in for the IDE platform's ArrangementMatchCondition: a condition of an arrangement rule.
package com.intellij.psi.codeStyle.arrangement.model;

import org.jetbrains.annotations.NotNull;

public interface ArrangementMatchCondition {
  void invite(@NotNull ArrangementMatchConditionVisitor visitor);
}
