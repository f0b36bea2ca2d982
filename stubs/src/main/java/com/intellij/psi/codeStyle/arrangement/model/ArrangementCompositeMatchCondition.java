// Stand-in for the IDE platform's ArrangementCompositeMatchCondition: conditions that must all hold.
package com.intellij.psi.codeStyle.arrangement.model;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * No equals or hashCode, unlike the platform class: composites compare by identity.
 */
public class ArrangementCompositeMatchCondition implements ArrangementMatchCondition {
  private final Set<ArrangementMatchCondition> myOperands = new LinkedHashSet<>();

  public ArrangementCompositeMatchCondition addOperand(@NotNull ArrangementMatchCondition condition) {
    myOperands.add(condition);
    return this;
  }

  @NotNull
  public Set<ArrangementMatchCondition> getOperands() {
    return myOperands;
  }

  @Override
  public void invite(@NotNull ArrangementMatchConditionVisitor visitor) {
    visitor.visit(this);
  }
}
