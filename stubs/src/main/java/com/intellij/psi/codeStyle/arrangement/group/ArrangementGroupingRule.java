// Stand-in for the IDE platform's ArrangementGroupingRule: a grouping kind with the order inside the group.
package com.intellij.psi.codeStyle.arrangement.group;

import com.intellij.psi.codeStyle.arrangement.order.ArrangementEntryOrderType;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform class, this stub overrides neither equals nor hashCode, so rules built from
 * equal tokens compare unequal.
 */
public class ArrangementGroupingRule {
  private final ArrangementSettingsToken myGroupingType;
  private final ArrangementSettingsToken myOrderType;

  public ArrangementGroupingRule(@NotNull ArrangementSettingsToken groupingType) {
    this(groupingType, StdArrangementTokens.Order.KEEP);
  }

  public ArrangementGroupingRule(@NotNull ArrangementSettingsToken groupingType, @NotNull ArrangementSettingsToken orderType) {
    myGroupingType = groupingType;
    myOrderType = orderType;
  }

  /** The enum forms name the same tokens: a token equals another with the same id. */
  public ArrangementGroupingRule(@NotNull ArrangementGroupingType groupingType) {
    this(groupingType, ArrangementEntryOrderType.KEEP);
  }

  public ArrangementGroupingRule(@NotNull ArrangementGroupingType groupingType, @NotNull ArrangementEntryOrderType orderType) {
    this(new ArrangementSettingsToken(groupingType.name(), groupingType.name().toLowerCase().replace('_', ' ')),
         new ArrangementSettingsToken(orderType.name(), orderType.name().toLowerCase().replace('_', ' ')));
  }

  @NotNull
  public ArrangementSettingsToken getGroupingType() {
    return myGroupingType;
  }

  @NotNull
  public ArrangementSettingsToken getOrderType() {
    return myOrderType;
  }
}
