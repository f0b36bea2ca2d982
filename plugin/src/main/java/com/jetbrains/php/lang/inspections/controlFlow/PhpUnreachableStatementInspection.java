/*
 * Reports PHP statements that no control-flow path reaches. The visitor runs one analysis for each
 * file, function, method and namespace scope. For every statement instruction in that scope's
 * flow, the analysis searches predecessors for a statement, the entry point or a catch condition
 * whose result is true, and flags the statement when none is found. An unreachable break or
 * continue is never flagged itself; the report moves to the next statement that is neither, unless
 * PhpControlFlowUtil.isPredecessor holds for that statement and the scope's entry point.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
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

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnreachableStatementInspection extends PhpInspection {
  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_CONTROL_FLOW;
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return PhpBundle.message("inspection.unreachable.statement");
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    // Each scope-holding element is analysed separately against its own control flow.
    PsiElementVisitor visitor = new PhpElementVisitor() {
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

    return visitor;
  }

  private static void analyzeScope(@NotNull final PhpScopeHolder scopeHolder, @NotNull final ProblemsHolder holder) {
    PhpInstructionProcessor processor = new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        // Starts false, so an instruction with no predecessors is judged unreachable without any
        // search.
        final Ref<Boolean> reachableRef = new Ref<Boolean>(false);
        if (instruction.getPredecessors().size() != 0) {
          // Each handler records reachability and returns false, so the walk stops at the first
          // predecessor that proves the statement can run.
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

            @Override
            public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
              // A catch condition proves reachability only when its result is true; otherwise the
              // base processor's handling decides how the walk goes on.
              if (instruction.getResult()) {
                reachableRef.set(true);
                return false;
              }
              return super.processCatchConditionInstruction(instruction);
            }
          });
        }

        if (!reachableRef.get()) {
          Statement unreachableStatement = instruction.getStatement();
          if (!isSkippedStatement(unreachableStatement)) {
            holder.registerProblem(unreachableStatement, PhpBundle.message("inspection.unreachable.statement.problem"));
          }
          else {
            // An unreachable break/continue is reported on the next real statement instead
            PhpStatementInstruction nextStatementInstruction = getNextStatementInstruction(instruction);
            if (nextStatementInstruction != null && !PhpControlFlowUtil.isPredecessor(nextStatementInstruction,
                                                                                      scopeHolder.getControlFlow().getEntryPoint())) {
              Statement statement = nextStatementInstruction.getStatement();
              holder.registerProblem(statement, PhpBundle.message("inspection.unreachable.statement.problem"));
            }
          }
        }
        // Returning true lets processFlow go on to the remaining instructions, so every
        // unreachable statement in the scope is reported.
        return true;
      }
    };

    // The scope's whole control flow drives the processor, one statement instruction at a time.
    PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), processor);
  }

  /**
   * Statements of these kinds are never reported where they stand.
   */
  private static boolean isSkippedStatement(@NotNull Statement statement) {
    return statement instanceof PhpBreak ||
           statement instanceof PhpContinue;
  }

  /**
   * Takes the first statement instruction among the successors and stops the walk there. If that
   * statement is another break or continue, it recurses past it, so "break; continue; echo 1;"
   * yields the echo. Returns null when no statement successor is found.
   */
  @Nullable
  private static PhpStatementInstruction getNextStatementInstruction(@NotNull PhpStatementInstruction statementInstruction) {
    final Ref<PhpStatementInstruction> statementInstructionRef = new Ref<PhpStatementInstruction>();
    PhpInstructionProcessor processor = new PhpInstructionProcessor() {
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
    };
    PhpControlFlowUtil.processSuccessors(statementInstruction, false, processor);

    return statementInstructionRef.get();
  }
}
