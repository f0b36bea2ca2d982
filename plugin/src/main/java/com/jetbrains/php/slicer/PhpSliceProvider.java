/*
 * Plugs PHP into the dataflow slicer. getExpressionAtCaret picks the starting element,
 * createRootUsage wraps it in a root PhpSliceUsage carrying the analysis params, and rows are
 * drawn by PhpSliceUsageCellRenderer. getElementForDescription names a reference by its resolved
 * target. The leaf-value and nullness hooks do no analysis and only run the callback.
 */
package com.jetbrains.php.slicer;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.util.Condition;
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

public class PhpSliceProvider implements SliceLanguageSupportProvider {
    @NotNull
    public SliceUsage createRootUsage(@NotNull PsiElement element, @NotNull SliceAnalysisParams params) {
        // Only the root is built from params; every deeper node is built from its parent usage in
        // PhpSliceUsage.
        final PhpSliceUsage usage = new PhpSliceUsage(element, params);
        return usage;
    }

    @Nullable
    public PsiElement getExpressionAtCaret(PsiElement atCaret, boolean dataFlowToThis) {
        // Climbs from the caret element to the nearest enclosing expression, parameter or field,
        // so a caret inside a name still selects the surrounding expression.
        final PsiElement expression = PhpPsiUtil.getParentByCondition(atCaret, false, new Condition<PsiElement>() {
            public boolean value(PsiElement psiElement) {
                return psiElement instanceof PhpExpression || psiElement instanceof Parameter || psiElement instanceof Field;
            }
        });
        // For `new Foo()` with the caret on Foo, the whole new expression is returned, so the
        // slice follows the created object rather than the class name.
        if (expression instanceof ClassReference) {
            PsiElement parent = expression.getParent();
            if (parent instanceof NewExpression && expression.equals(((NewExpression) parent).getClassReference())) {
                return parent;
            }
        }
        // When tracing data that flows into the selection, a string literal is refused with null;
        // in the forward direction it is returned as is.
        if (dataFlowToThis) {
            if (expression instanceof StringLiteralExpression) {
                return null;
            }
        }

        return expression;
    }

    @NotNull
    public PsiElement getElementForDescription(@NotNull PsiElement element) {
        // A reference is described by what it resolves to; an unresolved reference falls back to
        // itself, so the result is never null.
        if (element instanceof PhpReference) {
            PsiElement elementToSlice = ((PhpReference) element).resolve();

            if (elementToSlice != null) {
                return elementToSlice;
            }
        }
        return element;
    }

    @NotNull
    public SliceUsageCellRendererBase getRenderer() {
        return new PhpSliceUsageCellRenderer();
    }

    /**
     * The callback runs at once, so the caller continues with no leaf values computed.
     */
    public void startAnalyzeLeafValues(@NotNull final AbstractTreeStructure structure, @NotNull final Runnable finalRunnable) {
        //TODO: unimplemented
        finalRunnable.run();
    }

    public void startAnalyzeNullness(@NotNull final AbstractTreeStructure structure, @NotNull final Runnable finalRunnable) {
        //TODO: unimplemented
        finalRunnable.run();
    }

    public void registerExtraPanelActions(@NotNull final DefaultActionGroup group, @NotNull final SliceTreeBuilder builder) {
        //TODO: unimplemented
    }
}
