/*
 * Reports a PHP constant declaration that can be reached from an earlier declaration of the same
 * constant in the same scope. For each Constant, the visitor finds its declaration instruction in
 * the enclosing scope holder's control flow. analyseConstant then walks backwards over
 * predecessors, looking for a declaration instruction with an equal FQN. A match registers a
 * problem on the constant's name, with a quick fix that removes the constant assignment.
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

    private static final String DESCRIPTION_TEMPLATE = "Constant reassignment";
    /**
     * Built once and shared by every problem this inspection reports.
     */
    private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{new PhpRemoveStatementQuickFix("constant assignment", Constant.INSTANCEOF, PhpTokenTypes.opCOMMA)};

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpConstant(Constant constant) {
                PsiElement namePsiElement = constant.getNameIdentifier();
                // Without a name identifier there is nothing to anchor the warning on.
                if (namePsiElement == null) {
                    return;
                }
                final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(constant);
                if (scopeHolder == null) {
                    return;
                }
                // The flow covers the whole scope, so every instruction is scanned to find the
                // declaration of this exact Constant object, compared by identity.
                PhpInstruction[] instructions = scopeHolder.getControlFlow().getInstructions();
                for (PhpInstruction instruction : instructions) {
                    if (instruction instanceof PhpConstantDeclarationInstruction) {
                        PhpConstantDeclarationInstruction constantDeclarationInstruction = (PhpConstantDeclarationInstruction) instruction;
                        if (constant == constantDeclarationInstruction.getConstant()) {
                            // The FQN is captured here so the processor compares names rather than
                            // PSI objects, since a second declaration is a different Constant.
                            analyseConstant(instruction, namePsiElement, constant.getFQN());
                        }
                    }
                }
            }

            private void analyseConstant(@NotNull PhpInstruction instruction, @NotNull final PsiElement namePsiElement, final String constantFqn) {
                PhpInstructionProcessor processor = new PhpInstructionProcessor() {
                    @Override
                    public boolean processConstantDeclarationInstruction(PhpConstantDeclarationInstruction internal) {
                        // Names are compared with PHP constant-name rules, not raw string
                        // equality. Returning false stops the walk at the first match, so one walk
                        // reports at most once.
                        if (PhpLangUtil.equalsConstantNames(constantFqn, internal.getConstant().getFQN())) {
                            holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, FIXES);
                            return false;
                        }
                        return true;
                    }
                };

                // Backward walk starting from this declaration. The processor is called for each
                // constant declaration it meets, and returning true lets the walk continue.
                PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);
            }
        };
        return visitor;
    }
}
