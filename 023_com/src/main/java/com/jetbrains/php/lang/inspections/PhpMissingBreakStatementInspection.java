/*
 * Reports switch cases whose control flow can run out of the case into another part of the same
 * switch, which is a fall-through with no break. For each case it takes the first statement nested
 * in the case body and finds that statement's instruction in the control flow of the enclosing
 * scope holder. It then walks the successor instructions. A case is flagged only when the first
 * statement reached outside the case still lies inside the switch's text range.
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

import org.jetbrains.annotations.NotNull;

public class PhpMissingBreakStatementInspection extends PhpInspection {
  public static final String PROBLEM_DESCRIPTION = PhpBundle.message("inspection.missing.break.statement.problem");

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSwitch(final PhpSwitch switchStatement) {
        // The control flow comes from the scope holder, so a switch outside any scope holder
        // cannot be analysed and is skipped.
        final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(switchStatement);
        if (scopeHolder == null) {
          return;
        }

        // Computed once per switch and reused for every case in the loop below.
        final TextRange switchStatementTextRange = switchStatement.getTextRange();

        final PhpCase[] cases = switchStatement.getCases();
        for (PhpCase aCase : cases) {
          final Statement caseGroupStatement = aCase.getStatement();
          // Picks the first Statement found below the case body; an empty case yields null and is
          // skipped, so it is never flagged.
          final Statement firstStatement = PsiTreeUtil.findChildOfType(caseGroupStatement, Statement.class);
          if (firstStatement == null) {
            continue;
          }
          final PhpStatementInstruction firstStatementInstruction = PhpControlFlowUtil.getStatementInstruction(scopeHolder.getControlFlow(),
                                                                                                               firstStatement);
          if (firstStatementInstruction == null) {
            continue;
          }
          // flow leaving this case but still inside the switch means a fall-through
          PhpControlFlowUtil.processSuccessors(firstStatementInstruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processStatementInstruction(PhpStatementInstruction instruction) {
              Statement curStatement = instruction.getStatement();
              // Reaching the switch statement itself ends this walk without a report.
              if (curStatement == switchStatement) {
                return false;
              }
              final TextRange curStatementTextRange = curStatement.getTextRange();
              // Containment is judged by text ranges. Example: in "case 1: $a = 1; case 2: $b =
              // 2;", flow from $a = 1 reaches $b = 2. That statement is outside case 1's range but
              // inside the switch's, so case 1 is flagged; after a break the next statement lies
              // past the switch and nothing is reported.
              if (!aCase.getTextRange().contains(curStatementTextRange)) {
                if (switchStatementTextRange.contains(curStatementTextRange)) {
                  // The problem is anchored on the case's first child rather than on the whole
                  // case body.
                  holder.registerProblem(aCase.getFirstChild(), PROBLEM_DESCRIPTION);
                }
                return false;
              }
              // The statement is still inside this case, so the walk goes on.
              return true;
            }
          });
        }
      }
    };
  }
}
