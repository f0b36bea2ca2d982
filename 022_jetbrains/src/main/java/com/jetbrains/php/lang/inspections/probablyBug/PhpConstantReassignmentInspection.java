/*
 * Detects a PHP constant that is declared again when a declaration of the same name may already
 * have run on some path through the control flow of its scope. For each visited constant, the
 * visitor finds that constant's own instruction in the scope holder's control-flow graph. It then
 * walks backwards through the predecessor instructions, looking for another constant declaration
 * with a matching fully qualified name. On the first match it reports the later declaration's
 * name, offers a quick fix that removes the statement, and stops the walk.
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

/*
* Reports a constant declared again after an earlier declaration of the same name in the control flow.
*/
public class PhpConstantReassignmentInspection extends PhpInspection {
    private static final String DESCRIPTION_TEMPLATE = "Constant reassignment";
    /**
     * Built once in the static block and shared by every report this inspection makes.
     */
    private static final LocalQuickFix[] FIXES;
    static {
        FIXES = new LocalQuickFix[]{
                new PhpRemoveStatementQuickFix("constant assignment", Constant.INSTANCEOF, PhpTokenTypes.opCOMMA)
        };
    }

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpConstant(final Constant constant) {
                final PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(constant);
                // Without a name element there is nothing to highlight, so the declaration is
                // skipped.
                if (namePsiElement == null) {
                    return;
                }

                final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(constant);
                if (scopeHolder != null) {
                    final PhpInstruction[] instructions = scopeHolder.getControlFlow().getInstructions();
                    for (PhpInstruction instruction : instructions) {
                        // Instructions are matched by object identity with the visited constant,
                        // so only this declaration's own instruction starts a backward search.
                        if (instruction instanceof PhpConstantDeclarationInstruction && constant == ((PhpConstantDeclarationInstruction) instruction).getConstant()) {
                            analyseConstant(instruction, namePsiElement, constant.getFQN());
                        }
                    }
                }
            }

            private void analyseConstant(@NotNull PhpInstruction instruction, @NotNull final PsiElement namePsiElement, final String constantFqn) {
                PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpInstructionProcessor() {
                    @Override
                    public boolean processConstantDeclarationInstruction(PhpConstantDeclarationInstruction internal) {
                        // Names are compared with the PHP constant-name rule rather than plain
                        // string equality. A match means an earlier declaration precedes this one
                        // in the flow, so the later name is reported, and returning false ends the
                        // walk after one report.
                        if (PhpLangUtil.equalsConstantNames(constantFqn, internal.getConstant().getFQN())) {
                            holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, FIXES);
                            return false;
                        }
                        // Returning true lets the walk continue to further predecessors.
                        return true;
                    }
                });
            }
        };
        return visitor;
    }
}
