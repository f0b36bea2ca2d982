// Stand-in for the IDE platform's StdArrangementSettings: grouping rules plus match rules, kept as given.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementMatchRule;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class StdArrangementSettings implements ArrangementSettings {
  private final List<ArrangementGroupingRule> myGroupings;
  private final List<StdArrangementMatchRule> myRules;

  /**
   * Takes match rules; the platform's constructor takes section rules that hold them.
   */
  public StdArrangementSettings(@NotNull List<ArrangementGroupingRule> groupings, @NotNull List<StdArrangementMatchRule> rules) {
    myGroupings = groupings;
    myRules = rules;
  }

  @NotNull
  @Override
  public List<ArrangementGroupingRule> getGroupings() {
    return myGroupings;
  }

  @NotNull
  public List<StdArrangementMatchRule> getRules() {
    return myRules;
  }
}
