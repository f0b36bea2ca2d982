// Stand-in for the IDE platform's RequestResultProcessor: what a word search does with each text occurrence it finds.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

public abstract class RequestResultProcessor {
  private final Object[] myEquality;

  protected RequestResultProcessor(Object @NotNull ... equality) {
    myEquality = equality;
  }

  public abstract boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement, @NotNull Processor<PsiReference> consumer);

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && Arrays.equals(myEquality, ((RequestResultProcessor)o).myEquality);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(myEquality);
  }
}
