// Stand-in for the IDE platform's SliceUsage: a node of a data-flow slice; a language finds its children.
package com.intellij.slicer;

import com.intellij.analysis.AnalysisScope;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.TextChunk;
import com.intellij.usages.UsagePresentation;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class SliceUsage {
  private final UsageInfo myUsageInfo;
  private final SliceUsage myParent;
  public final SliceAnalysisParams params;

  protected SliceUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
    myUsageInfo = new UsageInfo(element);
    myParent = parent;
    params = parent.params;
  }

  protected SliceUsage(@NotNull PsiElement element, @NotNull SliceAnalysisParams params) {
    myUsageInfo = new UsageInfo(element);
    myParent = null;
    this.params = params;
  }

  public @NotNull UsageInfo getUsageInfo() {
    return myUsageInfo;
  }

  public @Nullable PsiElement getElement() {
    return myUsageInfo.getElement();
  }

  public @Nullable SliceUsage getParent() {
    return myParent;
  }

  public @NotNull AnalysisScope getScope() {
    return params.scope;
  }

  /** The child nodes: what flows into this one, or where its value goes, by the params' direction. */
  public void processChildren(@NotNull Processor<SliceUsage> processor) {
    PsiElement element = getElement();
    if (element == null) return;
    // This stub passes the processor on unchanged, unlike the platform, which wraps it so that
    // duplicate children are dropped.
    if (params.dataFlowToThis) processUsagesFlownDownTo(element, processor);
    else processUsagesFlownFromThe(element, processor);
  }

  protected abstract void processUsagesFlownFromThe(PsiElement element, Processor<SliceUsage> uniqueProcessor);

  protected abstract void processUsagesFlownDownTo(PsiElement element, Processor<SliceUsage> uniqueProcessor);

  protected abstract @NotNull SliceUsage copy();

  /** The element's text as one plain chunk. */
  public @NotNull UsagePresentation getPresentation() {
    PsiElement element = getElement();
    String text = element == null ? "" : element.getText();
    return new UsagePresentation() {
      @Override
      public TextChunk @NotNull [] getText() {
        return new TextChunk[]{new TextChunk(SimpleTextAttributes.REGULAR_ATTRIBUTES, text)};
      }

      @Override
      public @NotNull String getPlainText() {
        return text;
      }

      @Override
      public Icon getIcon() {
        return null;
      }
    };
  }
}
