/*
 * Base slice node for PHP. Forward steps go to PhpSliceForwardUtil and backward steps to
 * PhpSliceUtil, each handed this node along with the processor. A root is built from
 * SliceAnalysisParams, while every other node is built from its parent.
 */
package com.jetbrains.php.slicer;

import com.intellij.psi.PsiElement;
import com.intellij.slicer.SliceAnalysisParams;
import com.intellij.slicer.SliceUsage;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public class PhpSliceUsage extends SliceUsage {
    public PhpSliceUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
        super(element, parent);
    }

    protected PhpSliceUsage(@NotNull PsiElement element, @NotNull SliceAnalysisParams params) {
        super(element, params);
    }

    /**
     * Forward direction: reports where the value of element flows next.
     */
    protected void processUsagesFlownFromThe(PsiElement element, Processor<SliceUsage> uniqueProcessor) {
        PhpSliceForwardUtil.processUsagesFlownFromThe(element, uniqueProcessor, this);
    }

    /**
     * Backward direction: reports where the value of element comes from.
     */
    protected void processUsagesFlownDownTo(PsiElement element, Processor<SliceUsage> uniqueProcessor) {
        PhpSliceUtil.processUsagesFlownDownTo(element, uniqueProcessor, this);
    }

    @NotNull
    protected SliceUsage copy() {
        // The assert requires the usage's element to still be available; a parentless node is
        // rebuilt from params so it stays a root.
        PsiElement element = getUsageInfo().getElement();
        assert element != null;
        final PhpSliceUsage usage =  getParent() == null ? new PhpSliceUsage(element, params) : new PhpSliceUsage(element, getParent());
        return usage;
    }
}
