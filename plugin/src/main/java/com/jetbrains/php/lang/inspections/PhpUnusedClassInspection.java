/*
 * Reports PHP classes whose name has no references, highlighting the class name as an unused
 * symbol. The visitor checks each class for a non-blank name, a name node and a name identifier,
 * then asks hasClassReference. That method answers true on every path where it cannot search, so a
 * class is flagged only when the final reference lookup returns false.
 */
package com.jetbrains.php.lang.inspections;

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
        final PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpClass(PhpClass clazz) {
                final String className = clazz.getName();
                // A blank or whitespace-only name gives nothing to search for, so no problem is
                // reported.
                if (StringUtil.isEmptyOrSpaces(className)) {
                    return;
                }

                ASTNode nameNode = clazz.getNameNode();
                if (nameNode == null) {
                    return;
                }

                // The identifier is the element the warning is attached to, so without it there is
                // nothing to highlight.
                final PsiElement namePsiElement = clazz.getNameIdentifier();
                if (namePsiElement == null) {
                    return;
                }

                final Project project = holder.getProject();
                if (!hasClassReference(project, clazz)) {
                    // The holder replaces #ref with the highlighted text, which here is the class
                    // name.
                    holder.registerProblem(namePsiElement, "Class '#ref' is never used", ProblemHighlightType.LIKE_UNUSED_SYMBOL);
                }
            }
        };
        return visitor;
    }

    /**
     * True means the class is treated as used, and it is the default on every early return.
     */
    protected static boolean hasClassReference(@NotNull final Project project, @NotNull final PhpClass clazz) {
        final String className = clazz.getName();
        if (StringUtil.isEmptyOrSpaces(className)) {
            return true;
        }

        final PsiFile containingFile = clazz.getContainingFile();
        if (containingFile == null) {
            return true;
        }

        final PsiSearchHelper psiSearchHelper = PsiSearchHelper.getInstance(project);
        final ProgressIndicator progress = ProgressManager.getInstance().getProgressIndicator();

        final SearchScope globeScope = clazz.getUseScope();
        // The cost check below takes only a GlobalSearchScope, so any other use scope counts as
        // used.
        if (!(globeScope instanceof GlobalSearchScope)) {
            return true;
        }

        // Skip the full reference search when the name occurs too often to search cheaply
        final PsiSearchHelper.SearchCostResult cheapEnough =
                psiSearchHelper.isCheapEnoughToSearch(className, (GlobalSearchScope) globeScope, containingFile, progress);

        // A name that appears too often is assumed used, which avoids an expensive search.
        if (cheapEnough == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) {
            return true;
        }

        // Only this lookup can produce false and lead to a warning.
        return PhpPsiUtil.hasReferences(project, clazz);
    }
}
