/*
 * Flags constructor assignments of the form $this->x = $x where $x is a promoted parameter,
 * because promotion already stores that value in the field. The visitor collects the promoted
 * parameters of a constructor and passes them to processAssignmentsDuplicatingPromotedField. That
 * method walks the constructor's control flow and calls back for each matching assignment. The
 * visitor then highlights either the whole statement with a delete fix, or just the assignment
 * with no fix. The check is enabled only from PHP 8.0.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRedundantAssignmentToPromotedFieldInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // Only constructors are checked; other methods return at once.
        if (method.getMethodType(false) != Method.MethodType.CONSTRUCTOR) return;
        Collection<Parameter> promotedFields = ContainerUtil.filter(method.getParameters(), Parameter::isPromotedField);
        if (promotedFields.isEmpty()) return;
        processAssignmentsDuplicatingPromotedField(method, promotedFields, (instruction, assignment) -> {
          final PsiElement parent = assignment.getParent();
          // Deleting a statement whose sole child is the assignment removes nothing else; when the
          // assignment is nested in a larger expression, deleting would take other code with it,
          // so only the assignment is marked and no fix is offered.
          final boolean canBeRemoved = isSingleStatement(parent);
          final LocalQuickFix[] fixes =
            canBeRemoved ? new LocalQuickFix[]{new PhpDeleteElementQuickFix(parent, PhpBundle.message("remove.assignment"))} : LocalQuickFix.EMPTY_ARRAY;
          holder.registerProblem(canBeRemoved ? parent : assignment, PhpBundle.message("inspection.message.redundant.assignment"),
                                 ProblemHighlightType.LIKE_UNUSED_SYMBOL, fixes);
        });
      }
    };
  }

  public static boolean isSingleStatement(@Nullable PsiElement element) {
    // Null fails the instanceof test and yields false; a statement with more than one PSI child
    // also yields false.
    return element instanceof Statement && element.getChildren().length == 1;
  }

  public static void processAssignmentsDuplicatingPromotedField(Method constructor,
                                                                Collection<Parameter> parametersToCheck,
                                                                BiConsumer<PhpAccessFieldByVariableInstruction, AssignmentExpression> consumer) {
    // The map is keyed by parameter name, so each field write is matched by name; StreamEx toMap
    // rejects duplicate keys by throwing.
    final Map<String, Parameter> promotedFieldsSet =
      StreamEx.of(parametersToCheck).mapToEntry(Parameter::getName, Function.identity()).toMap();

    // Successors are walked from the entry point in flow order, so a parameter removed at a write
    // stops matching any field assignment reached later on that path.
    PhpControlFlowUtil.processSuccessors(constructor.getControlFlow().getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Example: for a promoted $x, writing $x = 5 before $this->x = $x removes "x", so that
        // later assignment is not reported.
        final PhpAccessInstruction.Access access = instruction.getAccess();
        // when promoted field is accessed by reference, we can't say can we remove assignment or not
        if (access.isWrite() || access.isReadRef()) {
          promotedFieldsSet.remove(instruction.getVariableName());
        }
        // Delegating to the superclass lets the walk continue past this instruction.
        return super.processAccessVariableInstruction(instruction);
      }

      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
        // Only writes to a field of $this whose name is still tracked as a promoted parameter are
        // candidates.
        if (instruction.getAccess().isWrite() &&
            PhpLangUtil.isThisReference(instruction.getVariableName()) &&
            promotedFieldsSet.containsKey(instruction.getFieldName())) {
          final AssignmentExpression parentExpression = (AssignmentExpression)PhpPsiUtil.getParentByCondition(
            instruction.getAnchor(), AssignmentExpression.class::isInstance);
          // Returning true keeps walking when no enclosing assignment is found.
          if (parentExpression == null) return true;
          final Variable value = ObjectUtils.tryCast(parentExpression.getValue(), Variable.class);
          // The assigned value must be exactly the same-named variable; $this->x = $y or $this->x
          // = $x + 1 is not reported.
          if (value != null && PhpLangUtil.equalsVariableNames(value.getName(), instruction.getFieldName())) {
            consumer.accept(instruction, parentExpression);
          }
        }
        // Always true, so the whole constructor is walked.
        return true;
      }
    });
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Constructor property promotion exists only from PHP 8.0, so the inspection does not run for
    // lower language levels.
    return PhpLanguageLevel.PHP800;
  }
}
