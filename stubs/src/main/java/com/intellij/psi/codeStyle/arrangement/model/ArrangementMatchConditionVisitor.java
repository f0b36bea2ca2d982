// Stand-in for the IDE platform's ArrangementMatchConditionVisitor: visits atom and composite conditions.
package com.intellij.psi.codeStyle.arrangement.model;

import org.jetbrains.annotations.NotNull;

public interface ArrangementMatchConditionVisitor {
  void visit(@NotNull ArrangementAtomMatchCondition condition);

  void visit(@NotNull ArrangementCompositeMatchCondition condition);
}
