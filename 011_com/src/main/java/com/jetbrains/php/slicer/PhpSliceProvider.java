/*
 * Connects PHP code to the IDE's dataflow slicer. When a slice starts, the expression under the
 * caret is chosen, wrapped as the root usage and shown through the PHP cell renderer. References
 * are resolved to their targets when a node is described. Leaf-value and nullness grouping do no
 * analysis here: their callbacks run at once.
 */
package com.jetbrains.php.slicer;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.psi.PsiElement;
import com.intellij.slicer.SliceAnalysisParams;
import com.intellij.slicer.SliceLanguageSupportProvider;
import com.intellij.slicer.SliceTreeBuilder;
import com.intellij.slicer.SliceUsage;
import com.intellij.slicer.SliceUsageCellRendererBase;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSliceProvider implements SliceLanguageSupportProvider {

  @Override
  public @NotNull SliceUsage createRootUsage(@NotNull PsiElement element, @NotNull SliceAnalysisParams params) {
    return new PhpSliceUsage(element, params);
  }

  @Override
  public @Nullable PsiElement getExpressionAtCaret(@NotNull PsiElement atCaret, boolean dataFlowToThis) {
    // Finds the nearest element at or above the caret that is a PHP expression, a parameter or a
    // field. The result may be null if none exists.
    PsiElement element = PhpPsiUtil.getParentByCondition(
      atCaret,
      false,
      candidate -> candidate instanceof PhpExpression || candidate instanceof Parameter || candidate instanceof Field);

    // For the class name in `new Foo()`, the whole new expression is sliced instead. The equality
    // check keeps other class references under a NewExpression from being swapped.
    if (element instanceof ClassReference) {
      PsiElement parent = element.getParent();
      if (parent instanceof NewExpression && element.equals(((NewExpression)parent).getClassReference())) {
        return parent;
      }
    }
    // String literals are not offered as targets when tracing values flowing into them, and null
    // tells the slicer there is nothing to analyze.
    if (dataFlowToThis && element instanceof StringLiteralExpression) {
      return null;
    }
    return element;
  }

  @Override
  public @NotNull PsiElement getElementForDescription(@NotNull PsiElement element) {
    // The description uses the declaration a reference resolves to and falls back to the element
    // itself when resolution fails.
    if (element instanceof PhpReference) {
      PsiElement elementToSlice = ((PhpReference)element).resolve();
      if (elementToSlice != null) {
        return elementToSlice;
      }
    }

    return element;
  }

  @Override
  public @NotNull SliceUsageCellRendererBase getRenderer() {
    return new PhpSliceUsageCellRenderer();
  }

  @Override
  public void startAnalyzeLeafValues(@NotNull AbstractTreeStructure structure, @NotNull Runnable finalRunnable) {
    // No leaf analysis is performed, so the continuation is called synchronously.
    finalRunnable.run();
  }

  @Override
  public void startAnalyzeNullness(@NotNull AbstractTreeStructure structure, @NotNull Runnable finalRunnable) {
    finalRunnable.run();
  }

  @Override
  public void registerExtraPanelActions(@NotNull DefaultActionGroup group, @NotNull SliceTreeBuilder builder) {
  }
}
