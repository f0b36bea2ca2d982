/*
 * Finds closure use-list variables whose single prior assignment is a constant-like value and
 * which are not read after the closure, and offers to move that assignment into the closure body.
 * The visitor filters closures, then for each captured variable walks control flow backward from
 * the use-list access to find one unambiguous assignment and forward to detect later reads. The
 * quick fix holds the assignment through a smart pointer, copies its text as the first statement
 * of the closure body, removes the variable from the use list, and only then deletes the original
 * assignment statement.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpLanguageLevelInspection;
import com.jetbrains.php.lang.inspections.codeStyle.namingConvention.PhpVariableNamingConventionInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableIsUsedOnlyInClosureInspection extends PhpInspection {
  /**
   * Defaults to true, so closures whose body has zero or one statement are skipped unless the user
   * clears the option pane checkbox.
   */
  public boolean highlightOnlyClosuresWithMultipleStatements = true;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        if (!function.isClosure()) {
          return;
        }
        if (highlightOnlyClosuresWithMultipleStatements && !closureContainsMultipleStatements(function)) {
          return;
        }

        Collection<Variable> variablesFromUseList = PhpPsiUtil.getUsedVariables(function);
        for (Variable variable : variablesFromUseList) {
          // Variables for which isReadReference is true are skipped, so only the remaining
          // use-list entries are candidates for the move.
          if (PhpWorkaroundUtil.isReadReference(variable)) {
            continue;
          }
          // This access instruction is the starting point for both the backward search for the
          // assignment and the forward search for later reads.
          PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
          if (instruction == null) {
            continue;
          }
          AssignmentExpression assignmentExpression = getVariableAssignment(instruction);
          if (assignmentExpression == null) {
            continue;
          }
          PsiElement value = assignmentExpression.getValue();
          // Both conditions must hold: the assigned value must mean the same thing inside the
          // closure, and nothing after the closure may read the outer variable.
          if (isReachableFromClosure(value) && !isVariableAccessedOutsideClosure(variable, instruction)) {
            holder.registerProblem(variable,
                                  PhpBundle.message("inspection.php.name.variable.is.used.only.inside.closure"),
                                  new PhpMoveVariableAssignmentInsideClosure(variable, assignmentExpression),
                                  new PhpNavigateToElementQuickFix(assignmentExpression,
                                                                   PhpBundle.message("inspection.php.navigate.to.variable.assignment")));
          }
        }
      }
    };
  }

  private static boolean closureContainsMultipleStatements(@NotNull Function closure) {
    // The closure body is its first GroupStatement child; a closure with no such child counts as
    // not having multiple statements.
    GroupStatement group = (GroupStatement)PhpPsiUtil.getChildByCondition(closure, GroupStatement.INSTANCEOF);
    if (group == null) {
      return false;
    }
    return group.getStatements().length > 1;
  }

  @Override
  @NotNull
  public OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.checkbox("highlightOnlyClosuresWithMultipleStatements",
                       PhpBundle.message("inspection.php.highlight.only.closures.with.multiple.statements.option"))
    );
  }

  /**
   * Walks forward from the use-list access and compares names case-sensitively; the first read,
   * light read, read-write or read-ref access sets the flag and stops the walk, while write
   * accesses fall through to default processing. Example: for "$a = 1; $f = function() use ($a)
   * {}; echo $a;" the echo read makes this return true, so no problem is reported.
   */
  private static boolean isVariableAccessedOutsideClosure(@NotNull Variable variable, @NotNull PhpAccessVariableInstruction instruction) {
    Ref<Boolean> accessedOutsideClosure = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (variable.getNameCS().equals(instruction.getVariableName())) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          if (access.isRead() || access.isLightRead() || access.isReadWrite() || access.isReadRef()) {
            accessedOutsideClosure.set(true);
            return false;
          }
        }
        return super.processAccessVariableInstruction(instruction);
      }
    });
    return accessedOutsideClosure.get();
  }

  @Nullable
  private static AssignmentExpression getVariableAssignment(@NotNull PhpAccessVariableInstruction instruction) {
    Ref<AssignmentExpression> assignmentExpression = new Ref<>(null);
    Ref<Boolean> ambiguous = new Ref<>(false);
    // Walks backward over earlier accesses of the variable, and each branch stops at its first
    // access. Example: "if ($c) $a = 1; else $a = 2;" records the first assignment on one branch,
    // then finds the second one on the other branch, marks the result ambiguous and halts.
    PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PhpAccessVariableInstructionImpl variableInstruction = ObjectUtils.tryCast(instruction, PhpAccessVariableInstructionImpl.class);
        if (variableInstruction == null) {
          // An instruction of another implementation ends only its own branch and does not mark
          // the result ambiguous.
          return false;
        }
        // An access with no enclosing assignment expression, or any assignment after the first,
        // falls through and marks the result ambiguous.
        AssignmentExpression expression = PhpPsiUtil.getParentOfClass(variableInstruction.getAssignedValue(), AssignmentExpression.class);
        if (expression != null && assignmentExpression.get() == null) {
          assignmentExpression.set(expression);
          return false;
        }
        ambiguous.set(true);
        haltTraversal();
        return false;
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the function entry means some path has no assignment before the closure, so no
        // single assignment can be moved.
        ambiguous.set(true);
        haltTraversal();
        return super.processEntryPointInstruction(instruction);
      }
    });
    // The result is also null when the walk found no assignment at all.
    if (!ambiguous.get()) return assignmentExpression.get();
    return null;
  }

  /**
   * Decides whether the value can be evaluated inside the closure with the same result. Magic
   * constants are rejected because values such as __LINE__ or __FUNCTION__ change when the code
   * moves. The only variables accepted are superglobals and the this-class reference; everything
   * else must qualify as a static value.
   */
  private static boolean isReachableFromClosure(@Nullable PsiElement value) {
    if (value == null) return false;
    value = PhpPsiUtil.unparenthesize(value);
    if (value instanceof PhpPsiElement && PhpLanguageLevelInspection.isMagicConstant((PhpPsiElement)value)) {
      return false;
    }
    Variable variable = ObjectUtils.tryCast(value, Variable.class);
    if (variable != null) {
      String name = variable.getName();
      return PhpLangUtil.isSuperGlobal(name) || PhpVariableNamingConventionInspection.isThisClassReference(variable);
    }
    return PhpCodeValidationUtil.isAllowedAsStaticValue(value);
  }

  private static class PhpMoveVariableAssignmentInsideClosure extends LocalQuickFixOnPsiElement {
    /**
     * The smart pointer lets the fix locate the assignment after PSI edits, and the annotation
     * lets the preview reuse this field.
     */
    @FileModifier.SafeFieldForPreview
    private final SmartPsiElementPointer<AssignmentExpression> myAssignment;

    private PhpMoveVariableAssignmentInsideClosure(Variable variable, AssignmentExpression assignment) {
      // The variable becomes the start element that invoke receives.
      super(variable);
      myAssignment = SmartPointerManager.getInstance(assignment.getProject()).createSmartPsiElementPointer(assignment);
    }

    @Override
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("inspection.php.move.variable.inside.closure");
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      Variable variable = ObjectUtils.tryCast(startElement, Variable.class);
      if (variable == null) return;
      AssignmentExpression assignmentExpression = myAssignment.getElement();
      if (assignmentExpression == null) return;

      // This must run before the delete because it reads the assignment's text to build the new
      // statement.
      modifyUseList(variable, assignmentExpression, project);
      // The parent is the statement that wraps the assignment, so deleting it also removes the
      // semicolon.
      assignmentExpression.getParent().delete();
    }

    public void modifyUseList(Variable variable, AssignmentExpression assignmentExpression, Project project) {
      PhpUseList useList = PhpPsiUtil.getParentOfClass(variable, PhpUseList.class);
      if (useList == null) return;

      // The closure body is the GroupStatement that follows the use list.
      GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getNextSiblingByCondition(useList, GroupStatement.INSTANCEOF);
      if (groupStatement == null) return;
      // The statement goes right after the body's first child, the opening brace. The semicolon is
      // appended because the expression text has none; for example, "$x = 5" becomes "$x = 5;" at
      // the top of the body.
      groupStatement.addAfter(PhpPsiElementFactory.createStatement(project, assignmentExpression.getText() + ';'),
                              groupStatement.getFirstChild());

      modifyUseList(useList, variable);
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      Variable variable = ObjectUtils.tryCast(previewDescriptor.getPsiElement(), Variable.class);
      if (variable == null) return IntentionPreviewInfo.EMPTY;
      AssignmentExpression assignmentExpression = myAssignment.getElement();
      if (assignmentExpression == null) return IntentionPreviewInfo.EMPTY;

      // The preview applies only the body and use-list edits to the preview copy and reports them
      // as a diff.
      modifyUseList(variable, assignmentExpression, project);
      return IntentionPreviewInfo.DIFF;
    }

    private static void modifyUseList(PhpUseList useList, Variable variable) {
      // getOnlyItem is non-null only when the use list holds exactly one variable, and in that
      // case the whole use clause is removed.
      if (ContainerUtil.getOnlyItem(PhpPsiUtil.getChildren(useList, Variable.INSTANCEOF)) != null) {
        useList.delete();
      }
      else {
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(variable, true);
        PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(variable, true);
        // A following comma is removed together with the variable. When there is none, the
        // variable is last, and the preceding comma is removed unless trailing commas in closure
        // use lists are supported. Example: removing $b from "use ($a, $b)" gives "use ($a)", or
        // "use ($a,)" when trailing commas are supported.
        if (PhpPsiUtil.isOfType(next, PhpTokenTypes.opCOMMA)) {
          next.delete();
        }
        else if (prev != null && !PhpLanguageFeature.TRAILING_COMMA_IN_CLOSURE_USE_LIST.isSupported(useList.getProject())) {
          prev.delete();
        }
        variable.delete();
      }
    }
  }
}
