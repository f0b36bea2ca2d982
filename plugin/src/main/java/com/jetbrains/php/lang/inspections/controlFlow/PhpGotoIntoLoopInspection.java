/*
 * Flags goto labels that sit inside a loop-like statement the goto itself is not inside.
 * visitPhpGoto collects every loop enclosing the goto and resolves the label name. It then
 * compares each resolved label's innermost enclosing loop against that set and reports any
 * mismatch on the label. getParentLoop stops both searches at the nearest PhpScopeHolder.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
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

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpGoto(PhpGoto element) {
        ASTNode node = element.getNameNode();
        PsiElement psi = node == null ? null : node.getPsi();
        // A goto with no name node, or with no PSI element behind it, is ignored.
        if (psi == null) {
          return;
        }
        Set<PsiElement> gotoLoop = getAllParentLoops(element);


        // The goto may resolve to several labels; each is judged separately and may produce its
        // own problem.
        ResolveResult[] results = element.multiResolve(false);
        for (ResolveResult result : results) {
          PsiElement resultElement = result.getElement();
          if (resultElement instanceof PhpGotoLabel) {
            // Only the label's innermost loop is compared. With the goto inside loop A and the
            // label inside loop B nested in A, B is not in the goto's set, so the label is
            // reported. A label outside all loops gives null and is never reported.
            final PsiElement loop = getParentLoop(resultElement);
            if (loop != null) {
              if (!gotoLoop.contains(loop)) {
                holder.registerProblem(resultElement, DESCRIPTION, new LocalQuickFix[0]);
              }
            }
          }
        }
      }

      @NotNull
      private Set<PsiElement> getAllParentLoops(@Nullable PsiElement element) {
        Set<PsiElement> loops = new THashSet<>();
        element = getParentLoop(element);
        // Collects loops innermost first up to the enclosing scope holder.
        while (element != null) {
          loops.add(element);
          element = getParentLoop(element);
        }
        return loops;
      }

      @Nullable
      private PsiElement getParentLoop(@Nullable PsiElement element) {
        return PhpPsiUtil.getParentByCondition(element, true, PhpCodeInsightUtil.LOOP_STATEMENTS, PhpScopeHolder.INSTANCE_OF);
      }
    };
  }
}
