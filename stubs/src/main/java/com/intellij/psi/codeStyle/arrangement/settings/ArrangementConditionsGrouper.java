// Stand-in for the IDE platform's ArrangementConditionsGrouper: how rule conditions are grouped in the settings view.
package com.intellij.psi.codeStyle.arrangement.settings;

import com.intellij.psi.codeStyle.arrangement.model.ArrangementMatchCondition;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface ArrangementConditionsGrouper {
  @NotNull List<Set<ArrangementMatchCondition>> getGroupingConditions();
}
