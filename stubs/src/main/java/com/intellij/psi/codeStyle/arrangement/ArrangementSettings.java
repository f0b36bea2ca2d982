// Stand-in for the IDE platform's ArrangementSettings: a language's grouping and ordering rules.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ArrangementSettings {
  @NotNull List<ArrangementGroupingRule> getGroupings();
}
