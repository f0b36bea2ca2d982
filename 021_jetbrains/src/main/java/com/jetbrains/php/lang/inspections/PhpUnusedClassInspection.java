/*
 * Reports a PHP class as an unused symbol when no references to it are found. The check is off by
 * default and is listed with the other unused-symbol inspections. The visitor leaves early for
 * classes with no usable name, no name node or no file, and for classes whose use scope is not
 * global. It also leaves early when the search helper rates the name as having too many
 * occurrences. Only classes that pass all of these guards reach the reference search and may get a
 * warning on their name.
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
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUnusedClassInspection extends PhpInspection {
  /**
   * Looked up from the message bundle once, when the class is loaded, and shared by every
   * instance.
   */
  public static final String DISPLAY_NAME = PhpBundle.message("inspection.unused.class.display.name");

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_UNUSED;
  }

  public boolean isEnabledByDefault() {
    return false;
  }

  @Nls
  @NotNull
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PsiElementVisitor visitor = new PhpElementVisitor() {
      public void visitPhpClass(PhpClass clazz) {
        String className = clazz.getName();
        if (StringUtil.isEmptyOrSpaces(className)) return;

        ASTNode nameNode = clazz.getNameNode();
        if (nameNode == null) return;

        PsiFile containingFile = clazz.getContainingFile();
        if (containingFile == null) return;

        Project project = holder.getProject();
        PsiSearchHelper psiSearchHelper = PsiSearchHelper.SERVICE.getInstance(project);

        ProgressIndicator progress = ProgressManager.getInstance().getProgressIndicator();

        // isCheapEnoughToSearch accepts only a GlobalSearchScope, so a class with a narrower use
        // scope is skipped and never reported.
        SearchScope scope = clazz.getUseScope();
        if (!(scope instanceof GlobalSearchScope)) return;

        // Only TOO_MANY_OCCURRENCES stops the check; every other cost result, including one that
        // finds no occurrences, falls through to the full reference search below.
        PsiSearchHelper.SearchCostResult cheapEnough = psiSearchHelper.isCheapEnoughToSearch(className, (GlobalSearchScope)scope, containingFile, progress);
        if (cheapEnough == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) return;

        // The warning is placed on the name element, so only the class identifier is highlighted
        // rather than the whole declaration.
        PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(clazz);
        if (namePsiElement == null) return;

        // The project-wide reference search is the last step, so the cheap guards above have
        // already ruled out the expensive cases.
        if (!PhpPsiUtil.hasReferences(project, clazz)) {
          holder.registerProblem(namePsiElement, PhpBundle.message("inspection.unused.class.problem", className),
                                 ProblemHighlightType.LIKE_UNUSED_SYMBOL);
        }
      }
    };
    return visitor;
  }
}
