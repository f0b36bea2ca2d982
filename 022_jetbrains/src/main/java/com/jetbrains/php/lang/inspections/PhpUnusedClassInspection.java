/*
 * Reports PHP classes whose name is never referenced. The visitor drops classes with a blank name,
 * no name node or no name element, then calls hasClassReference and reports on the name element
 * only when it returns false. hasClassReference leans toward answering true, so any case where the
 * search cannot run or would cost too much ends with the class treated as used and no warning.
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
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            public void visitPhpClass(final PhpClass clazz) {
                final String className = clazz.getName();
                if (StringUtil.isEmptyOrSpaces(className)) {
                    return;
                }
                ASTNode nameNode = clazz.getNameNode();
                if (nameNode == null) {
                    return;
                }
                final PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(clazz);
                if (namePsiElement == null) {
                    return;
                }
                final Project project = holder.getProject();
                if (!hasClassReference(project, clazz)){
                    holder.registerProblem(namePsiElement, "Class '#ref' is never used", ProblemHighlightType.LIKE_UNUSED_SYMBOL);
                }
            }
        };
        return visitor;
    }

    /**
     * Returns true whenever it cannot prove the class unused: a blank name, no containing file, a
     * use scope that is not global, or too many textual occurrences of the name. Only otherwise
     * does it run the real reference search.
     */
    protected static boolean hasClassReference(@NotNull Project project, @NotNull PhpClass clazz) {
        final String className = clazz.getName();
        if (StringUtil.isEmptyOrSpaces(className)) {
            return true;
        }
        PsiFile containingFile = clazz.getContainingFile();
        if (containingFile == null) {
            return true;
        }

        PsiSearchHelper psiSearchHelper = PsiSearchHelper.SERVICE.getInstance(project);
        // The current progress indicator is handed to the cost check so that the check runs under
        // the inspection's progress.
        ProgressIndicator progress = ProgressManager.getInstance().getProgressIndicator();
        SearchScope globeScope = clazz.getUseScope();

        // The cost check needs a GlobalSearchScope, so any other kind of use scope is not searched
        // and counts as used.
        if (!(globeScope instanceof GlobalSearchScope)) {
            return true;
        }
        PsiSearchHelper.SearchCostResult cheapEnough = psiSearchHelper.isCheapEnoughToSearch(className, (GlobalSearchScope) globeScope,
                containingFile, progress);
        // Counting occurrences first keeps a very common class name from triggering an expensive
        // reference search.
        if (cheapEnough == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) { // too many usages
            return true;
        }
        return PhpPsiUtil.hasReferences(project, clazz);
    }

}
