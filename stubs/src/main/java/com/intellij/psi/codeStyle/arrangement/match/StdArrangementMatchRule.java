// Stand-in for the IDE platform's StdArrangementMatchRule: one ordering rule, holding its matcher.
package com.intellij.psi.codeStyle.arrangement.match;

import org.jetbrains.annotations.NotNull;

public class StdArrangementMatchRule {
  private final StdArrangementEntryMatcher myMatcher;

  public StdArrangementMatchRule(@NotNull StdArrangementEntryMatcher matcher) {
    myMatcher = matcher;
  }

  @NotNull
  public StdArrangementEntryMatcher getMatcher() {
    return myMatcher;
  }
}
