/*
 * Reports switch cases whose control flow can run into another case's statements. For each case
 * that has a statement, it locates that statement's instruction in the control-flow graph of the
 * enclosing scope and walks its successors. The walk ends on reaching the switch statement itself
 * or the first statement outside the case. A report is made on the case's first child only when
 * that outside statement still lies within the switch's text range.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMissingBreakStatementInspection extends PhpInspection {

    private static final String DISPLAY_NAME = PhpBundle.message("inspection.missing.break.statement.display.name");
    public static final String PROBLEM_DESCRIPTION = PhpBundle.message("inspection.missing.break.statement.problem");

    @NotNull
    @Override
    public String[] getGroupPath() {
        return GROUP_PATH_PROBABLY_BUG;
    }

    @Nls
    @NotNull
    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {

            @Override
            public void visitPhpSwitch(final PhpSwitch switchStatement) {
                // The scope holder owns the control-flow graph in which the switch's statements
                // appear; it is looked up once per switch.
                PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(switchStatement);
                final TextRange switchStatementTextRange = switchStatement.getTextRange();
                for (final PhpCase aCase : switchStatement.getCases()) {
                    Statement caseGroupStatement = aCase.getStatement();
                    // Searches the case's descendants for a statement. An empty case such as case
                    // 1: directly followed by case 2: yields null and is never reported.
                    Statement firstStatement = PsiTreeUtil.findChildOfType(caseGroupStatement, Statement.class);
                    if (firstStatement != null) {
                        PhpStatementInstruction firstStatementInstruction = PhpControlFlowUtil.getStatementInstruction(scopeHolder.getControlFlow(), firstStatement);
                        // If the first statement has no instruction in the flow graph, the case is
                        // skipped.
                        if(firstStatementInstruction != null) {
                            // walk the flow from the case's first statement until it leaves the case
                            PhpControlFlowUtil.processSuccessors(firstStatementInstruction, false, new PhpInstructionProcessor() {
                                @Override
                                public boolean processStatementInstruction(PhpStatementInstruction instruction) {
                                    Statement curStatement = instruction.getStatement();
                                    // Returning false stops the walk, so reaching the switch node
                                    // ends this case with no report.
                                    if(curStatement == switchStatement) {
                                        return false;
                                    }

                                    TextRange curStatementTextRange = curStatement.getTextRange();
                                    // The statement lies outside this case. If it is still inside
                                    // the switch, the flow runs into another case's body. For
                                    // example, case 1: $a = 1; case 2: $b = 2; walks from $a = 1
                                    // to $b = 2 and is reported. After a break, the next statement
                                    // sits past the switch and is not reported.
                                    if(!aCase.getTextRange().contains(curStatementTextRange)) {
                                        if(switchStatementTextRange.contains(curStatementTextRange)) {
                                            holder.registerProblem(aCase.getFirstChild(), PROBLEM_DESCRIPTION);
                                        }
                                        return false;
                                    }
                                    // Returning true keeps walking into successors that are still
                                    // inside the case.
                                    return true;
                                }
                            });
                        }
                    }
                }
            }
        };
    }
}
