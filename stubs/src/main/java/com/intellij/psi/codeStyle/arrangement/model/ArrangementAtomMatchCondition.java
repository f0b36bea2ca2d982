// Stand-in for the IDE platform's ArrangementAtomMatchCondition: one tested value and its kind.
package com.intellij.psi.codeStyle.arrangement.model;

import org.jetbrains.annotations.NotNull;

/**
 * No equals or hashCode, unlike the platform class: equal atoms stay distinct.
 */
public class ArrangementAtomMatchCondition implements ArrangementMatchCondition {
  private final ArrangementSettingType myType;
  private final Object myValue;

  public ArrangementAtomMatchCondition(ArrangementSettingType type, @NotNull Object value) {
    myType = type;
    myValue = value;
  }

  public ArrangementSettingType getType() {
    return myType;
  }

  @NotNull
  public Object getValue() {
    return myValue;
  }

  @Override
  public void invite(@NotNull ArrangementMatchConditionVisitor visitor) {
    visitor.visit(this);
  }
}
