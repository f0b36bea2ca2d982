/*
 * Reports PHP statements that control flow can never reach, checking the whole file, each
 * namespace, and each function and method body as separate scopes. Every scope goes through
 * analyzeScope, which walks its control flow and, for each statement instruction, searches
 * backward through its predecessors for something that shows it is reachable. Unreachable break,
 * continue and zero-width statements are not flagged themselves. Instead,
 * getNextStatementInstruction finds the next real statement after them and that one is reported,
 * with isEmpty and isSkippedStatement applying the same tests in both places.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnreachableStatementInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile phpFile) {
        analyzeScope(phpFile, holder);
      }

      @Override
      public void visitPhpFunction(Function function) {
        analyzeScope(function, holder);
      }

      @Override
      public void visitPhpMethod(Method method) {
        analyzeScope(method, holder);
      }

      @Override
      public void visitPhpNamespace(PhpNamespace namespace) {
        analyzeScope(namespace, holder);
      }
    };
  }

  /**
   * Runs the reachability check over one scope's control flow graph; problems go straight to
   * holder and nothing is returned.
   */
  private static void analyzeScope(@NotNull PhpScopeHolder scopeHolder, @NotNull final ProblemsHolder holder) {
    PhpInstructionProcessor processor = new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        // Starts false, so an instruction with no predecessors skips the walk below and is treated
        // as unreachable.
        final Ref<Boolean> reachableRef = new Ref<>(false);
        if (instruction.getPredecessors().size() != 0) {
          // A predecessor that is another statement or the scope entry point is enough to count
          // this statement as reachable; the Ref carries that answer out of the anonymous
          // processor.
          PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processStatementInstruction(PhpStatementInstruction instruction) {
              reachableRef.set(true);
              return false;
            }

            @Override
            public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
              reachableRef.set(true);
              return false;
            }

            // A catch condition counts only when getResult() is true; otherwise the call falls
            // through to the default handler and the flag is left unchanged.
            @Override
            public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
              if (instruction.getResult()) {
                reachableRef.set(true);
                return false;
              }
              return super.processCatchConditionInstruction(instruction);
            }
          });
        }
        boolean reachable = reachableRef.get();
        if (!reachable) {
          Statement unreachableStatement = instruction.getStatement();
          if (!isEmpty(unreachableStatement) && !isSkippedStatement(unreachableStatement)) {
            holder.registerProblem(unreachableStatement, PhpBundle.message("inspection.unreachable.statement.problem"),
                                   new LocalQuickFix[0]);
          }
          else {
            // an empty or break/continue statement is not reported itself; report the next real statement instead
            PhpStatementInstruction nextStatementInstruction = getNextStatementInstruction(instruction);
            // The replacement report is skipped when there is no next statement, when that
            // statement is zero-width too, or when PhpControlFlowUtil.isPredecessor links it to
            // the scope's entry point.
            if (nextStatementInstruction != null && !isEmpty(nextStatementInstruction.getStatement()) &&
                !PhpControlFlowUtil.isPredecessor(nextStatementInstruction, scopeHolder.getControlFlow().getEntryPoint())) {
              Statement statement = nextStatementInstruction.getStatement();
              holder.registerProblem(statement, PhpBundle.message("inspection.unreachable.statement.problem"), new LocalQuickFix[0]);
            }
          }
        }
        // Returns true for reachable and unreachable statements alike, unlike the inner
        // processors, which return false once they have set their result.
        return true;
      }
    };
    PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), processor);
  }

  private static boolean isSkippedStatement(@NotNull Statement statement) {
    return statement instanceof PhpBreak || statement instanceof PhpContinue;
  }

  /**
   * A statement whose text range has equal start and end offsets, for example 42 to 42, covers no
   * characters and counts as empty.
   */
  private static boolean isEmpty(@NotNull Statement statement) {
    TextRange range = statement.getTextRange();
    return range.getStartOffset() >= range.getEndOffset();
  }

  /**
   * Returns the first statement instruction among the successors of the given one, stepping over
   * break and continue by recursing from them; returns null if the walk meets no statement
   * instruction.
   */
  @Nullable
  private static PhpStatementInstruction getNextStatementInstruction(@NotNull PhpStatementInstruction statementInstruction) {
    final Ref<PhpStatementInstruction> statementInstructionRef = new Ref<>();
    PhpControlFlowUtil.processSuccessors(statementInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        Statement statement = instruction.getStatement();
        if (isSkippedStatement(statement)) {
          statementInstructionRef.set(getNextStatementInstruction(instruction));
        }
        else {
          statementInstructionRef.set(instruction);
        }
        return false;
      }
    });
    return statementInstructionRef.get();
  }
}
