/*
 * Reports PHP use imports that are either never referenced or not needed, each with a quick fix
 * that removes the statement, and offers filterUnused so other code can collect the unused
 * declarations of a list.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Inspection detects not used use references like in this example:
 * <pre>
 * <b>use</b> Foo\Bar;
 * </pre>
 */
public class PhpUnusedAliasInspection extends PhpInspection {
    /**
     * One shared fix array serves both warnings, since in both cases the remedy is deleting the
     * use statement.
     */
    private final static LocalQuickFix[] FIXES = new LocalQuickFix[]{PhpRemoveStatementQuickFix.REMOVE_USE};

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpUse(PhpUse use) {
                // The unused test runs first, so an import that is both unused and unnecessary
                // gets only the "never used" warning; each use yields at most one problem.
                if (PhpCodeInsightUtil.isUnused(use)) {
                    holder.registerProblem(use, "Import '#ref' is never used", ProblemHighlightType.LIKE_UNUSED_SYMBOL, FIXES);
                } else if (PhpCodeInsightUtil.isUnnecessary(use)) {
                    holder.registerProblem(use, "Import '#ref' is not necessary", ProblemHighlightType.LIKE_UNUSED_SYMBOL, FIXES);
                }
            }
        };
        return visitor;
    }

    /**
     * The use declarations of the given scope that nothing references (the optimizer drops them).
     */
    @NotNull
    public static Set<PhpUse> filterUnused(@NotNull PhpPsiElement scope, @NotNull List<PhpUse> declarations) {
        // A set drops duplicate declarations and keeps no order; an empty list gives an empty set.
        Set<PhpUse> result = new HashSet<>();
        for (PhpUse use : declarations) {
            if (PhpCodeInsightUtil.isUnused(use)) result.add(use);
        }
        return result;
    }
}
