/*
 * Flags goto statements whose label name resolves to no label, highlighting the label name itself;
 * the '#ref' placeholder in the message shows that name.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUndefinedGotoLabelInspection extends PhpInspection {
  private static final String DESCRIPTION_TEMPLATE = "Undefined goto label '#ref'";

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpGoto(PhpGoto expression) {

        ASTNode node = expression.getNameNode();
        PsiElement nameElement = node == null ? null: node.getPsi();

        // A goto with no name node has no element to highlight, so it is skipped.
        if (nameElement == null) return;

        ResolveResult[] resolveResults = expression.multiResolve(false);
        // A single resolve result is enough to treat the label as defined.
        if (resolveResults.length == 0) {
          holder.registerProblem(nameElement, DESCRIPTION_TEMPLATE);
        }
      }
    };
  }
}
