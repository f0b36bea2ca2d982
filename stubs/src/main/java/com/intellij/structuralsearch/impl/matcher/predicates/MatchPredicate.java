// Stand-in for the IDE platform's MatchPredicate: an extra condition on what a structural search variable matches.
package com.intellij.structuralsearch.impl.matcher.predicates;

import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.MatchContext;

public abstract class MatchPredicate {
  public abstract boolean match(PsiElement match, int start, int end, MatchContext context);
}
