/*
 * Reports PHP use statements that code insight finds unused, greying them out like unused symbols
 * and offering a quick fix that removes the statement. For each visited use, the visitor looks up
 * a matching PhpUse element through getParentByCondition and puts the warning on that element
 * rather than on the visited one.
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
    /**
     * Shared by every problem this inspection registers; its single fix removes the use statement.
     */
    private static final LocalQuickFix[] FIXES = {
        PhpRemoveStatementQuickFix.REMOVE_USE
    };

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            public void visitPhpUse(PhpUse expression) {
                PsiElement annotationElement = PhpPsiUtil.getParentByCondition(expression, false, PhpUse.INSTANCEOF);
                if (annotationElement == null) {
                    return;
                }

                if (PhpCodeInsightUtil.isUnused(expression)) {
                    // '#ref' in the message is replaced by the text of the highlighted element.
                    holder.registerProblem(annotationElement, "Alias '#ref' is never used", ProblemHighlightType.LIKE_UNUSED_SYMBOL, FIXES);
                }
            }
        };
        return visitor;
    }
}
