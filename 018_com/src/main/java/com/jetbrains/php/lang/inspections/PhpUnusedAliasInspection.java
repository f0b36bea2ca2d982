/*
 * Flags PHP `use` aliases that are never used, shown greyed out as unused symbols with a quick fix
 * that removes the `use` statement. For each visited `use`, the enclosing `use` element is located
 * and becomes the highlight target. PhpCodeInsightUtil.isUnused decides whether the alias is
 * unused, using the visited element.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUnusedAliasInspection extends PhpInspection {
    private static final LocalQuickFix[] FIXES = new LocalQuickFix[] {
            PhpRemoveStatementQuickFix.REMOVE_USE
    };

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpUse(PhpUse expression) {
                // The highlight target is the PhpUse found by walking up from the visited element;
                // if none is found, nothing is reported.
                final PsiElement annotationElement = PhpPsiUtil.getParentByCondition(expression, false, PhpUse.INSTANCEOF);
                if(annotationElement == null)
                    return;

                // Usage is judged on the visited element, while the warning and its fix are
                // attached to the element found above, which the fix then removes.
                if(PhpCodeInsightUtil.isUnused(expression)) {
                    holder.registerProblem(annotationElement, "Alias '#ref' is never used", ProblemHighlightType.LIKE_UNUSED_SYMBOL, FIXES);
                }
            }
        };
    }
}
