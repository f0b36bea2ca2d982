/*
 * Flags a PHP constant declaration when an earlier declaration of the same constant can reach it
 * through the control flow of the same scope. The visitor finds the control-flow instruction that
 * declares the visited constant and then walks backwards over its predecessors. The first
 * predecessor that declares a constant with an equal fully qualified name causes a problem on the
 * name identifier, offering a quick fix that removes the assignment.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstantDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpConstantReassignmentInspection extends PhpInspection {

  /**
   * One shared, stateless quick-fix array, reused for every reported problem, that removes the
   * reassigning constant statement.
   */
  private static final LocalQuickFix[] FIXES = {
    new PhpRemoveStatementQuickFix("constant assignment", Constant.INSTANCEOF, PhpTokenTypes.opCOMMA),
  };

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpConstant(Constant constant) {
        PsiElement namePsiElement = constant.getNameIdentifier();
        // Without a name identifier there is nothing to highlight, so the constant is skipped.
        if (namePsiElement == null) {
          return;
        }

        // No scope holder means no control flow to search.
        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(constant);
        if (scopeHolder == null) {
          return;
        }

        PhpInstruction[] instructions = scopeHolder.getControlFlow().getInstructions();
        for (PhpInstruction instruction : instructions) {
          if (instruction instanceof PhpConstantDeclarationInstruction) {
            // Identity comparison picks the instruction for this exact PSI element, not for
            // another declaration that merely shares its name.
            if (constant == ((PhpConstantDeclarationInstruction) instruction).getConstant()) {
              analyseConstant(instruction, namePsiElement, constant.getFQN());
            }
          }
        }
      }

      // Reports a problem only when a predecessor of this declaration declares the same constant,
      // so visiting `const A = 1;` then `const A = 2;` flags only the second, since the first has
      // no earlier declaration of A before it.
      private void analyseConstant(@NotNull PhpInstruction instruction, @NotNull final PsiElement namePsiElement, final String constantFqn) {
        PhpInstructionProcessor processor = new PhpInstructionProcessor() {
          @Override
          public boolean processConstantDeclarationInstruction(PhpConstantDeclarationInstruction internal) {
            if (PhpLangUtil.equalsConstantNames(constantFqn, internal.getConstant().getFQN())) {
              holder.registerProblem(namePsiElement, PhpBundle.message("inspection.message.constant.reassignment"), FIXES);
              // Returning false stops the walk once a match is reported; returning true below
              // keeps it going to further predecessors.
              return false;
            }

            return true;
          }
        };

        PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);
      }
    };
  }
}
