/*
 * Reports PHP classes that nothing references, highlighting the class name as an unused symbol.
 * The visitor skips classes with a blank name or no name element, and defers the decision to
 * hasClassReference. That method returns true ("used") whenever a cheap, complete search is not
 * possible: a blank name, no containing file, a use scope that is not global, or too many text
 * occurrences of the name. Only after passing all of those checks does it run the full reference
 * search.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUnusedClassInspection extends PhpInspection {

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpClass(PhpClass clazz) {
                String className = clazz.getName();
                // Anonymous or blank-named classes, and classes without a name node or name
                // element, are skipped because there is nothing to highlight.
                if (StringUtil.isEmptyOrSpaces(className)) return;

                ASTNode nameNode =  clazz.getNameNode();
                if (nameNode == null) return;

                PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(clazz);
                if (namePsiElement == null) return;

                Project project = holder.getProject();
                if (!hasClassReference(project, clazz)) {
                    holder.registerProblem(namePsiElement, "Class '#ref' is never used", ProblemHighlightType.LIKE_UNUSED_SYMBOL);
                }
            }
        };
    }

    /**
     * Returns true when the class is referenced or when the search cannot be done cheaply, so a
     * false result is the only path to a report.
     */
    protected static boolean hasClassReference(@NotNull Project project, @NotNull PhpClass clazz) {
        String className = clazz.getName();
        if (StringUtil.isEmptyOrSpaces(className)) return true;

        PsiFile containingFile = clazz.getContainingFile();
        if (containingFile == null) return true;

        PsiSearchHelper psiSearchHelper = PsiSearchHelper.SERVICE.getInstance(project);
        ProgressIndicator progress = ProgressManager.getInstance().getProgressIndicator();

        // Only a global use scope is searched; any narrower scope makes the method return true,
        // which suppresses the warning.
        SearchScope globeScope = clazz.getUseScope();

        if (!(globeScope instanceof GlobalSearchScope)) return true;

        // a name with too many occurrences is treated as used
        PsiSearchHelper.SearchCostResult cheapEnough = psiSearchHelper.isCheapEnoughToSearch(className, (GlobalSearchScope) globeScope, containingFile, progress);
        // Any other search-cost result falls through to the real reference search.
        if (cheapEnough == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) return true;

        // This is the only path on which a real reference search decides the result, and its
        // answer is returned unchanged.
        return PhpPsiUtil.hasReferences(project, clazz);
    }
}
