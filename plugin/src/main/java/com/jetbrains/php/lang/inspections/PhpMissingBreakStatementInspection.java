/*
 * Reports switch cases whose statements can run on into a following case, and offers a quick fix
 * that inserts a break statement. For each non-empty case, the visitor finds the control-flow
 * instruction of its first statement in the enclosing scope's flow graph and walks its successors.
 * The walk stops at the first statement outside the case. Flow that lands elsewhere inside the
 * switch produces a problem on the case's first child. A case directly followed by a matching
 * comment is skipped.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpCustomExitPointRegistry;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpMissingBreakStatementInspection extends PhpInspection {

  /**
   * Each entry is matched exactly against the comment text after its marker is stripped and
   * trimmed, so "// no break" qualifies but added words do not.
   */
  public static final String[] IGNORE_COMMENTS = new String[]{"no break", "fallthrough"};

  private static class PhpAddBreakStatementQuickFix extends PsiUpdateModCommandQuickFix {

    static final LocalQuickFix INSTANCE = new PhpAddBreakStatementQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.break.as.last.statement");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The problem is registered on the case's first child, so the parent here is the PhpCase.
      final PhpCase aCase = (PhpCase)element.getParent();
      final Statement statement = aCase.getStatement();
      if (statement != null) {
        final PsiElement breakStatement = PhpPsiElementFactory.createFromText(project, PhpElementTypes.BREAK, "break;");
        // If the case body holds a group statement, the break is placed before the group's last
        // child so it stays within it. Otherwise it is appended to the case statement.
        final Statement groupStatement = PsiTreeUtil.findChildOfType(statement, Statement.class);
        if (groupStatement instanceof GroupStatement) {
          final GroupStatement gs = (GroupStatement)groupStatement;
          gs.addBefore(breakStatement, gs.getLastChild());
        }
        else {
          statement.add(breakStatement);
        }
      }
    }
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSwitch(final PhpSwitch switchStatement) {
        // The flow graph is obtained per scope holder, so a switch with no scope holder is not
        // checked.
        final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(switchStatement);
        if (scopeHolder == null) {
          return;
        }
        final TextRange switchStatementTextRange = switchStatement.getTextRange();

        for (final PhpCase aCase : switchStatement.getAllCases()) {
          Statement caseGroupStatement = aCase.getStatement();
          // This is the first statement nested in the case body, looking one level further into a
          // group. An empty case has none and is skipped, so stacked labels that share one body
          // are not reported.
          Statement firstStatement = PsiTreeUtil.findChildOfType(caseGroupStatement, Statement.class);
          if (firstStatement instanceof GroupStatement) {
            firstStatement = PsiTreeUtil.findChildOfType(firstStatement, Statement.class);
          }
          if (firstStatement == null) {
            continue;
          }
          PhpStatementInstruction firstStatementInstruction =
            PhpControlFlowUtil.getStatementInstruction(PhpCustomExitPointRegistry.getControlFlow(scopeHolder),
                                                       firstStatement);
          if (firstStatementInstruction == null) {
            continue;
          }

          if (containsIgnoreComment(aCase)) {
            continue;
          }

          // Returning false ends the current path, and returning true follows it further.
          PhpControlFlowUtil.processSuccessors(firstStatementInstruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processStatementInstruction(PhpStatementInstruction instruction) {
              Statement curStatement = instruction.getStatement();
              // Reaching the switch statement's own instruction ends the path without a report.
              if (curStatement == switchStatement) {
                return false;
              }
              TextRange curStatementTextRange = curStatement.getTextRange();
              // The first statement outside this case decides. If it lies inside the switch, it
              // belongs to a following case and flow falls through. If it lies outside the switch,
              // flow has left it.
              if (!aCase.getTextRange().contains(curStatementTextRange)) {
                if (switchStatementTextRange.contains(curStatementTextRange)) {
                  holder.registerProblem(aCase.getFirstChild(),
                                         getProblemDescription(),
                                         PhpAddBreakStatementQuickFix.INSTANCE);
                }
                return false;
              }

              return true;
            }
          });
        }
      }
    };
  }

  private static boolean containsIgnoreComment(PhpCase currentCase) {
    // Only a comment that is the next non-whitespace sibling after the case is considered.
    final PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(currentCase, true);
    return sibling instanceof PsiComment &&
           ContainerUtil.exists(IGNORE_COMMENTS, comment -> comment.equals(getCommentContent((PsiComment)sibling)));
  }

  private static String getCommentContent(PsiComment comment) {
    // Strips one character for a comment starting with "#" and two otherwise, then trims. For
    // example, "# fallthrough" yields "fallthrough".
    return (comment.getText().startsWith("#"))
           ? comment.getText().substring(1).trim()
           : comment.getText().substring(2).trim();
  }

  public static @InspectionMessage String getProblemDescription() {
    return PhpBundle.message("inspection.missing.break.statement.problem");
  }
}
