/*
 * A slice node that keeps the parent link from PhpSliceUsage but ends its branch.
 */
package com.jetbrains.php.slicer;

import com.intellij.psi.PsiElement;
import com.intellij.slicer.SliceUsage;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public class PhpSliceLeafUsage extends PhpSliceUsage {
  public PhpSliceLeafUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
    super(element, parent);
  }

  /**
   * Left empty so the processor receives nothing and the slice goes no deeper from here.
   */
  public void processChildren(@NotNull Processor<SliceUsage> processor) {
  }
}
