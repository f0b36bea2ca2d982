/*
 * Reports a PHP constant declaration whose name was already declared earlier on some control-flow
 * path in the same scope. For each visited constant the visitor finds its declaration instruction
 * in the control flow of the enclosing scope holder. It then walks backwards over that
 * instruction's predecessors, looking for another declaration with an equal fully qualified name.
 * A hit marks the constant's name and offers a quick fix that removes the declaring statement.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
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
   * Plain English text passed straight to the problem holder rather than looked up in the message
   * bundle.
   */
  private static final String DESCRIPTION_TEMPLATE = "Constant reassignment";
  /**
   * Built once and shared by every problem this inspection registers; the remove-statement fix is
   * given the Constant element test and the comma token.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{
    new PhpRemoveStatementQuickFix("constant assignment", Constant.INSTANCEOF, PhpTokenTypes.opCOMMA)
  };

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      public void visitPhpConstant(Constant constant) {
        final PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(constant);
        // Without a name element there is nothing to highlight, so the constant is skipped before
        // any control flow is built.
        if (namePsiElement == null) return;

        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(constant);
        if (scopeHolder == null) return;
        // The scope's whole instruction list is scanned; only instructions whose constant is this
        // exact object, compared by identity, start a backwards search.
        final PhpInstruction[] instructions = scopeHolder.getControlFlow().getInstructions();
        for (PhpInstruction instruction : instructions) {
          if (instruction instanceof PhpConstantDeclarationInstruction && constant == ((PhpConstantDeclarationInstruction)instruction).getConstant()) {
            analyseConstant(instruction,namePsiElement,constant.getFQN());
          }
        }
      }
      private void analyseConstant(@NotNull PhpInstruction instruction, @NotNull final PsiElement namePsiElement, final String constantFqn) {
        PhpInstructionProcessor processor = new PhpInstructionProcessor() {
          // Returning false stops the walk at the first earlier declaration with an equal name, so
          // each starting instruction yields at most one problem even when several earlier
          // declarations exist; true keeps walking.
          public boolean processConstantDeclarationInstruction(PhpConstantDeclarationInstruction internal) {
            if (PhpLangUtil.equalsConstantNames(constantFqn, internal.getConstant().getFQN())) {
              holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, FIXES);
              return false;
            }
            return true;
          }
        };

        PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction,false, processor);
      }
    };

    return visitor;
  }
}
