// Stand-in for the IDE platform's SliceLanguageSupportProvider: a language's entry to data-flow slicing.
package com.intellij.slicer;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SliceLanguageSupportProvider {
  @NotNull SliceUsage createRootUsage(@NotNull PsiElement element, @NotNull SliceAnalysisParams params);

  @Nullable PsiElement getExpressionAtCaret(PsiElement atCaret, boolean dataFlowToThis);

  @NotNull PsiElement getElementForDescription(@NotNull PsiElement element);

  @NotNull SliceUsageCellRendererBase getRenderer();

  void startAnalyzeLeafValues(@NotNull AbstractTreeStructure structure, @NotNull Runnable finalRunnable);

  void startAnalyzeNullness(@NotNull AbstractTreeStructure structure, @NotNull Runnable finalRunnable);

  void registerExtraPanelActions(@NotNull DefaultActionGroup group, @NotNull SliceTreeBuilder builder);
}
