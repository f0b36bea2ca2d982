// Stand-in for the IDE platform's UnwrapDescriptorBase: a language's list of unwrappers, offered for the elements around the caret.
package com.intellij.codeInsight.unwrap;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public abstract class UnwrapDescriptorBase {
  private Unwrapper[] myUnwrappers;

  public final Unwrapper[] getUnwrappers() {
    if (myUnwrappers == null) myUnwrappers = createUnwrappers();
    return myUnwrappers;
  }

  protected abstract Unwrapper[] createUnwrappers();

  /** Each applicable unwrapper for the element and its ancestors, innermost first. */
  public List<Pair<PsiElement, Unwrapper>> collectUnwrappers(PsiElement element) {
    List<Pair<PsiElement, Unwrapper>> result = new ArrayList<>();
    for (PsiElement e = element; e != null; e = e.getParent()) {
      for (Unwrapper u : getUnwrappers()) {
        if (u.isApplicableTo(e)) result.add(Pair.create(e, u));
      }
    }
    return result;
  }
}
