// Stand-in for the IDE platform's SliceTooComplexDFAUsage: a leaf that marks where the data flow became too complex to follow.
package com.intellij.slicer;

import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public class SliceTooComplexDFAUsage extends SliceUsage {
  public SliceTooComplexDFAUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
    super(element, parent);
  }

  @Override
  public void processChildren(@NotNull Processor<SliceUsage> processor) {
  }

  @Override
  protected void processUsagesFlownFromThe(PsiElement element, Processor<SliceUsage> uniqueProcessor) {
  }

  @Override
  protected void processUsagesFlownDownTo(PsiElement element, Processor<SliceUsage> uniqueProcessor) {
  }

  @Override
  protected @NotNull SliceUsage copy() {
    PsiElement element = getElement();
    assert element != null && getParent() != null;
    return new SliceTooComplexDFAUsage(element, getParent());
  }
}
