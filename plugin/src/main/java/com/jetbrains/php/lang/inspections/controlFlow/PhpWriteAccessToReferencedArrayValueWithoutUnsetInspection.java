/*
 * Reports writes to a variable that a by-reference foreach left still bound to the last array
 * element, when no unset of that variable is found. For each `foreach (... as &$v)` the visitor
 * finds the loop's host instruction in the enclosing scope's control flow. From each instruction
 * leaving that host, it walks successors looking for the next access to `$v`. A write, reference
 * read, reference write or non-reference foreach reusing the name is collected as a write anchor.
 * An unset found after the loop, or a new by-reference binding, sets a flag that suppresses every
 * report for this loop. The quick fix inserts `unset($v);` before the statement holding the
 * reported element.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpForeachHostInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpWriteAccessToReferencedArrayValueWithoutUnsetInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        Variable value = foreach.getValue();
        if (value == null) {
          return;
        }

        // Only by-reference loop values stay bound to an array element after the loop, so other
        // loops are ignored.
        if (!PhpCodeInsightUtil.getAccess(value).isWriteRef()) {
          return;
        }

        PhpScopeHolder scopeHolder = (PhpScopeHolder)PhpPsiUtil.getParentByCondition(foreach, PhpScopeHolder.INSTANCE_OF);
        if (scopeHolder == null) {
          return;
        }

        // The host instruction anchored on this exact foreach is the starting point of the flow
        // walk; without it the loop is skipped.
        PhpForeachHostInstructionImpl instruction = ObjectUtils.tryCast(
          ContainerUtil.find(scopeHolder.getControlFlow().getInstructions(),
                             candidate -> candidate instanceof PhpForeachHostInstructionImpl &&
                                          candidate.getAnchor() == foreach),
          PhpForeachHostInstructionImpl.class);
        if (instruction == null) {
          return;
        }

        // The flag and the anchor set are shared across all outgoing branches, so an unset found
        // on any branch suppresses every report for this loop.
        Ref<Boolean> unsetAccessExists = new Ref<>(false);
        Collection<PsiElement> writeAccessAnchors = new HashSet<>();
        for (PhpInstruction outInstruction : instruction.getOutInstructions()) {
          checkFollowingWriteAccess(value, unsetAccessExists, writeAccessAnchors, outInstruction);
        }

        if (!unsetAccessExists.get()) {
          writeAccessAnchors.forEach(
            writeAccess -> holder.registerProblem(writeAccess, PhpBundle.message(
              "inspection.message.write.access.to.variable.that.still.references.array.value"),
                                                  new PhpInsertUnsetBeforeWriteQuickFix(value.getName())
            )
          );
        }
      }

      // Walks forward from one outgoing instruction; for each path, the first relevant access to
      // the loop variable decides what is recorded.
      public void checkFollowingWriteAccess(Variable value,
                                            Ref<Boolean> resetVariableAccessExists,
                                            Collection<PsiElement> writeAccessAnchors,
                                            PhpInstruction outInstruction) {
        PhpControlFlowUtil.processSuccessors(outInstruction, true, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            // Accesses numbered at or before the starting instruction lie behind it, so flow
            // looping back there is not followed.
            if (instruction.num() <= outInstruction.num()) {
              return false;
            }

            if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), value.getName())) {
              PhpAccessInstruction.Access access = instruction.getAccess();

              if (access.isUnset()) {
                resetVariableAccessExists.set(true);
                return false;
              }

              // Before recording a write, predecessors are searched for an unset that would
              // already break the reference, e.g. `unset($v); $v = 1;` reached from a branch.
              if (access.isWrite() || access.isReadRef() || access.isWriteRef()) {
                processPreviousVariablesAccessesForUnset(instruction, value.getName());
                writeAccessAnchors.add(instruction.getAnchor());
                return false;
              }
            }

            return super.processAccessVariableInstruction(instruction);
          }

          // Walks backward from a write without following back edges, stopping at instructions
          // numbered at or before the loop's outgoing instruction, so only an unset placed after
          // the loop counts.
          public void processPreviousVariablesAccessesForUnset(PhpInstruction instruction, final @Nullable CharSequence variableName) {
            PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, new PhpInstructionProcessor() {
              @Override
              public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
                if (instruction.num() <= outInstruction.num()) {
                  return false;
                }

                if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName)
                    && instruction.getAccess().isUnset()) {
                  resetVariableAccessExists.set(true);
                  return false;
                }

                return super.processAccessVariableInstruction(instruction);
              }
            });
          }

          // A later foreach reusing the name by value writes into the still-bound element and is
          // reported; a by-reference foreach rebinds the variable, so it counts as a reset.
          @Override
          public boolean processHostInstruction(PhpHostInstruction instruction) {
            if (instruction instanceof PhpForeachHostInstructionImpl) {
              final ForeachStatement anchor = (ForeachStatement)instruction.getAnchor();
              final Variable v = anchor != null ? anchor.getValue() : null;
              if (v != null && PhpLangUtil.equalsVariableNames(v.getName(), value.getName())) {
                if (!PhpCodeInsightUtil.getAccess(v).isWriteRef()) {
                  processPreviousVariablesAccessesForUnset(instruction, value.getName());
                  writeAccessAnchors.add(v);
                }
                else {
                  resetVariableAccessExists.set(true);
                }
                return false;
              }
            }

            return super.processHostInstruction(instruction);
          }
        });
      }
    };
  }

  /**
   * Stores the variable name without the dollar sign, because the message and the inserted text
   * add it.
   */
  private static class PhpInsertUnsetBeforeWriteQuickFix implements LocalQuickFix {
    private final String myVariableName;

    private PhpInsertUnsetBeforeWriteQuickFix(@NotNull @NlsSafe String variableName) {
      myVariableName = variableName;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.insert.unset.before", myVariableName);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The unset goes before the enclosing statement of the flagged element; for a later
      // foreach's value that statement is the foreach itself, giving `unset($v); foreach ($b as
      // $v) ...`.
      PsiElement statement = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Statement.class);
      if (statement == null) {
        return;
      }

      statement.getParent().addBefore(
        PhpPsiElementFactory.createPhpPsiFromText(project, PhpUnset.class, "unset($" + myVariableName + ");"),
        statement
      );
    }
  }
}
