/*
 * Reports named PHP functions that have no references in the project and highlights the name like
 * an unused symbol. Closures and functions without a name element are skipped, and the reference
 * lookup is left entirely to PhpPsiUtil.hasReferences.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUnusedFunctionInspection extends PhpInspection {
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpFunction(Function function) {
                // Closures have no name to reference or highlight, so they are never reported.
                if (function.isClosure()) {
                    return;
                }

                final PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(function);
                if (namePsiElement == null) {
                    return;
                }
                // Unlike the class inspection, no search-cost check runs first, so every named
                // function gets a full reference search.
                if (!PhpPsiUtil.hasReferences(holder.getProject(), function)) {
                    holder.registerProblem(namePsiElement, "Function '#ref' is never used", ProblemHighlightType.LIKE_UNUSED_SYMBOL);
                }
            }
        };
        return visitor;
    }
}
