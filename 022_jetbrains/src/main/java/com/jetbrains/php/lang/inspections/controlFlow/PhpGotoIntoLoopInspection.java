/*
 * Reports goto labels that sit inside a loop statement the goto itself is not inside. For each
 * named goto, the visitor collects the goto's enclosing loop statements, resolves the goto to its
 * possible labels, and checks each label's nearest enclosing loop against that set. Both lookups
 * stop at the nearest scope holder, so loops outside the current function or file are never
 * considered.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGotoIntoLoopInspection extends PhpInspection {

  private static final String DESCRIPTION = "'goto' into loop or switch statement is disallowed";
  /**
   * Caps how many enclosing loops of a goto are collected; with six or more nested around the
   * goto, a label whose nearest loop is the sixth or further out is reported.
   */
  private static final int MAX_LOOPS = 5;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpGoto(PhpGoto gotoReference) {
        ASTNode labelNode = gotoReference.getNameNode();
        PsiElement psiElement = labelNode == null ? null : labelNode.getPsi();
        // A goto without a name element has nothing to resolve, so it is skipped.
        if (psiElement == null) {
          return;
        }

        Set<PsiElement> gotoLoop = getAllParentLoops(gotoReference);
        ResolveResult[] results = gotoReference.multiResolve(false);

        for (ResolveResult result : results) {
          PsiElement resultElement = result.getElement();
          if (resultElement instanceof PhpGotoLabel) {
            PsiElement loop = getParentLoop(resultElement);
            // Only the label's nearest loop is compared. A goto in loop A jumping to a label in
            // loop B nested inside A is reported, because B is not in {A}. A goto in B jumping to
            // a label directly in A is not reported.
            if (loop != null && !gotoLoop.contains(loop)) {
              holder.registerProblem(resultElement, DESCRIPTION);
            }
          }
        }
      }

      @NotNull
      private Set<PsiElement> getAllParentLoops(@Nullable PsiElement element) {
        Set<PsiElement> loops = new THashSet<>();
        element = getParentLoop(element);
        while (element != null && loops.size() < MAX_LOOPS) {
          loops.add(element);
          element = getParentLoop(element);
        }
        return loops;
      }

      @Nullable
      private PsiElement getParentLoop(@Nullable PsiElement element) {
        return PhpPsiUtil.getParentByCondition(element, true, PhpCodeInsightUtil.LOOP_STATEMENTS, PhpCodeInsightUtil.SCOPE_HOLDERS_);
      }
    };
  }
}
