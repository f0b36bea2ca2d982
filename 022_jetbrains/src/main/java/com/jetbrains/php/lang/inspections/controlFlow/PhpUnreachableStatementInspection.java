/*
 * Marks statements that control flow can never reach in a file, namespace, function or method.
 * Each such scope's control flow graph is walked instruction by instruction. A statement
 * instruction counts as reachable when a backward search through its predecessors hits another
 * statement, the entry point, or a catch condition whose result is true. An unreachable statement
 * is reported directly unless it is empty or a break or continue. In that case the first real
 * statement after it is reported instead, provided the entry point does not precede it.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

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

  @NotNull
  @Override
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

  private static void analyzeScope(@NotNull PhpScopeHolder scopeHolder, @NotNull final ProblemsHolder holder) {
    PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        // Ref holds the result because the anonymous processor below cannot assign a local
        // variable. It starts false, so an instruction with no predecessors at all stays
        // unreachable.
        final Ref<Boolean> reachableRef = new Ref<Boolean>(false);
        int predecessors = instruction.getPredecessors().size();
        if (predecessors != 0) {
          PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processStatementInstruction(PhpStatementInstruction instruction) {
              reachableRef.set(true);
              // Returning false ends the backward search as soon as one reaching instruction is
              // found.
              return false;
            }

            @Override
            public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
              reachableRef.set(true);
              return false;
            }

            @Override
            public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
              if (instruction.getResult()) {
                reachableRef.set(true);
                return false;
              }
              // A catch condition whose result is false does not by itself prove reachability, so
              // it falls back to the inherited handling.
              return super.processCatchConditionInstruction(instruction);
            }
          });
        }
        if (!reachableRef.get()) {
          Statement unreachableStatement = instruction.getStatement();
          // Zero-length statements and break or continue are never reported themselves; the branch
          // below looks past them to the next real statement.
          if (!isEmpty(unreachableStatement) && !isSkippedStatement(unreachableStatement)) {
            holder.registerProblem(unreachableStatement, PhpBundle.message("inspection.unreachable.statement.problem"));
          } else {
            PhpStatementInstruction nextStatementInstruction = getNextStatementInstruction(instruction);
            if (nextStatementInstruction != null && !isEmpty(nextStatementInstruction.getStatement())) {
              // When the entry point precedes the next statement, that statement is reachable by
              // some other path and is left alone.
              boolean exceptionIsNotPossible = !PhpControlFlowUtil.isPredecessor(nextStatementInstruction,
                                                                                 scopeHolder.getControlFlow().getEntryPoint());
              if (exceptionIsNotPossible) {
                Statement statement = nextStatementInstruction.getStatement();
                holder.registerProblem(statement, PhpBundle.message("inspection.unreachable.statement.problem"));
              }
            }
          }
        }
        // Returning true keeps the walk going, so every statement instruction in the scope is
        // checked.
        return true;
      }
    });
  }

  private static boolean isSkippedStatement(@NotNull Statement statement) {
    return statement instanceof PhpBreak || statement instanceof PhpContinue;
  }

  /**
   * A statement whose range starts and ends at the same offset, such as 10 to 10, has no text and
   * counts as empty.
   */
  private static boolean isEmpty(@NotNull Statement statement) {
    TextRange range = statement.getTextRange();
    return range.getStartOffset() >= range.getEndOffset();
  }

  @Nullable
  private static PhpStatementInstruction getNextStatementInstruction(@NotNull PhpStatementInstruction statementInstruction) {
    final Ref<PhpStatementInstruction> statementInstructionRef = new Ref<PhpStatementInstruction>();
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
