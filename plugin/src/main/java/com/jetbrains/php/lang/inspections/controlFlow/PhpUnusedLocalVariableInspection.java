/*
 * Reports PHP local variables whose written value is never read afterwards, by walking the control
 * flow of each function, method and namespace, and of the whole file when that option is on. The
 * visitor hands each scope to analyzeScope, which visits every variable access. For each write it
 * asks variableWriteIsUnused, which also follows the variable into closure use lists, then drops
 * cases that the option fields exclude before registerProblem reports it. A removal quick fix is
 * attached only where canSafelyRemoveVariable allows. The public boolean fields hold the settings,
 * and OptionsPanel writes its checkbox states straight back into them.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.DynamicBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpExitPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnusedLocalVariableInspection extends PhpInspection {
  /**
   * Function name compared against call instructions in haveIndirectAccess; a write that comes
   * before such a call is skipped while DONT_REPORT_INDIRECT_ACCESS is on.
   */
  private static final String VARIABLE_ACCESS_FUNCTION = "get_defined_vars";
  /**
   * Bound on the recursion in variableWriteIsUnused; reaching it returns false, so the write
   * counts as used and nothing is reported.
   */
  private static final int DEPTH_LIMIT = 200;
  @InspectionMessage
  private static String getErrorBatch() {
    return PhpBundle.message("inspection.unused.local.variable.problem.batch");
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(final Function function) {
        analyzeScope(function, holder, isOnTheFly);
      }

      @Override
      public void visitPhpMethod(final Method method) {
        analyzeScope(method, holder, isOnTheFly);
      }

      @Override
      public void visitPhpNamespace(final PhpNamespace namespace) {
        analyzeScope(namespace, holder, isOnTheFly);
      }

      @Override
      public void visitPhpFile(final PhpFile phpFile) {
        // File-level analysis is opt-in; otherwise the default visitor handling for files runs
        // instead.
        if (ENABLE_IN_FILE_SCOPE) {
          analyzeScope(phpFile, holder, isOnTheFly);
        }
        else {
          super.visitPhpFile(phpFile);
        }
      }
    };
  }

  private void analyzeScope(final @NotNull PhpScopeHolder scopeHolder, final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    final PhpControlFlow controlFlow = scopeHolder.getControlFlow();
    // Static-declaration accesses already judged unused in this scope; a later write tied to a
    // static declaration is reported only if that declaration is in this set.
    final Set<PhpAccessVariableInstruction> unusedStatic = new HashSet<>();
    // Lazily computed marker for indirect access: null means not searched yet; after the first
    // search it holds either a fresh exit-point instruction or the matching call found, and later
    // writes reuse it.
    Ref<PhpInstructionImpl> haveIndirectAccess = new Ref<>(null);
    PhpControlFlowUtil.processSuccessors(
      controlFlow.getEntryPoint(), false,
      new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          // Plain write: decide whether anything can still observe this value.
          if (instruction.getAccess().isWrite()) {
            if (isDontReportIndirectAccess() && haveIndirectAccess(instruction)) {
              return true;
            }
            PhpPsiElement variable = instruction.getAnchor();
            CharSequence variableName = instruction.getVariableName();
            // Only picks the wording: case1 when no later access of the variable exists at all,
            // case2 when later accesses exist but none of them counts as a use.
            PhpAccessVariableInstruction[] followingVariableAccessInstructions = PhpControlFlowUtil.getFollowingVariableAccessInstructions(
              instruction,
              variableName, true);
            String caseDescription = followingVariableAccessInstructions.length == 0
                                     ? PhpBundle.message("inspection.unused.local.variable.problem.case1")
                                     : PhpBundle.message("inspection.unused.local.variable.problem.case2");
            // Filled by variableWriteIsUnused with closure use-list entries that only carry this
            // dead value; each of them is reported as well.
            Collection<PsiElement> readReferencesInUseList = new SmartList<>();
            boolean unused = variableWriteIsUnused(String.valueOf(variableName), instruction, readReferencesInUseList, 0);
            // Writes the control flow util treats as referenced, and superglobals, are never
            // reported.
            if (unused && !PhpControlFlowUtil.isReferenced(scopeHolder, instruction) && !PhpLangUtil.isSuperGlobal(variableName)) {
              final PhpAccessVariableInstruction staticAccess = getStaticAccess(instruction);
              if (staticAccess != null) {
                // The lookup returned this very write, so it is the static declaration itself;
                // remember it and go on to report it.
                if (staticAccess == instruction) {
                  unusedStatic.add(instruction);
                }
                else if (!unusedStatic.contains(staticAccess)) {
                  return true;
                }
              }
              final PsiElement variableParent = variable.getParent();
              if (isDontReportUnusedCatchException(variable.getProject()) && variableParent instanceof Catch) {
                return true;
              }
              // Only foreach statements that bind more than one variable are exempt: for foreach
              // ($a as $k => $v) an unused $k or $v is skipped, while the single $v in foreach ($a
              // as $v) is still reported.
              if (isDontReportForeachValue() && variableParent instanceof ForeachStatement) {
                List<Variable> variables = ((ForeachStatement)variableParent).getVariables();
                if (variables.size() > 1 && variable instanceof Variable && variables.contains(variable)) {
                  return true;
                }
              }
              if (isDontReportInsideList() && variableParent instanceof MultiassignmentExpression) {
                return true;
              }
              // With this option, an assignment such as $x = null is never reported.
              if (isDontReportAssignmentToNull() && variableParent instanceof AssignmentExpression) {
                final AssignmentExpression assignmentExpression = (AssignmentExpression)variableParent;
                final PsiElement value = assignmentExpression.getValue();
                if (PhpCodeInsightUtil.isNull(value)) {
                  return true;
                }
              }

              // The main report gets a quick fix only when the parent shape allows removal;
              // use-list entries always get one.
              registerProblem(instruction, variable, caseDescription, isOnTheFly, holder, canSafelyRemoveVariable(variableParent));
              readReferencesInUseList.forEach(
                varInUseList -> registerProblem(instruction, varInUseList, caseDescription, isOnTheFly, holder, true));
            }
          }
          else if (instruction.getAccess().isWriteRef()) {
            PhpPsiElement variable = instruction.getAnchor();
            CharSequence variableName = instruction.getVariableName();
            PhpAccessVariableInstruction[] followingVariableAccessInstructions = PhpControlFlowUtil.getFollowingVariableAccessInstructions(
              instruction,
              variableName, true);
            boolean unused = true;
            String caseDescription = "";
            // No later access at all: case3 wording, and the write stays unused.
            if (followingVariableAccessInstructions.length == 0) {
              caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case3");
            }
            else {
              // unused survives only if every following access is a reference write that is not
              // part of an array access; a read, a plain write or $x[...] all count as use.
              for (PhpAccessVariableInstruction followingAccess : followingVariableAccessInstructions) {
                if (!followingAccess.getAccess().isWriteRef() || followingAccess.getAnchor().getParent() instanceof ArrayAccessExpression) {
                  unused = false;
                  break;
                }
              }
              caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case4");
            }
            // This path applies none of the option filters or the static check and never offers a
            // quick fix.
            if (unused && !PhpLangUtil.isSuperGlobal(variableName)) {
              registerProblem(instruction, variable, caseDescription, isOnTheFly, holder, false);
            }
          }
          return true;
        }

        // Searches once per analyzeScope, from the first write that reaches this check, for calls
        // to the indirect-access function; each match overwrites the previous one, so the last
        // call visited is kept.
        private boolean haveIndirectAccess(PhpAccessVariableInstruction instruction) {
          if (haveIndirectAccess.isNull()) {
            haveIndirectAccess.set(new PhpExitPointInstructionImpl());
            PhpControlFlowUtil.processSuccessors(
              instruction, false,
              new PhpInstructionProcessor() {
                @Override
                public boolean processInstruction(PhpInstruction instruction) {
                  if (instruction instanceof PhpCallInstruction) {
                    FunctionReference reference = ((PhpCallInstruction)instruction).getFunctionReference();
                    CharSequence functionName = reference.getNameCS();
                    if (PhpLangUtil.equalsFunctionNames(functionName, VARIABLE_ACCESS_FUNCTION)) {
                      haveIndirectAccess.set((PhpInstructionImpl)instruction);
                    }
                  }
                  return true;
                }
              }
            );
          }
          // Skipped when the recorded call comes later in instruction numbering: a call numbered
          // 40 hides a write numbered 12, but a write numbered 50 is checked normally.
          return haveIndirectAccess.get().myNumber > ((PhpInstructionImpl)instruction).myNumber;
        }
      });
  }

  /**
   * Decides whether the quick fix is offered: plain assignments, use lists, and catch variables
   * when non-capturing catches are supported qualify. The list-assignment test runs first, so a
   * list assignment never qualifies even if it also matches a later test.
   */
  private static boolean canSafelyRemoveVariable(final PsiElement variableParent) {
    if (variableParent instanceof MultiassignmentExpression) return false;
    return variableParent instanceof AssignmentExpression ||
           variableParent instanceof PhpUseList ||
           PhpLanguageFeature.NON_CAPTURING_CATCHES.isSupported(variableParent.getProject()) && variableParent instanceof Catch;
  }

  /**
   * Returns true if the {@code variableName} write in {@code instructionToStartSearchFrom} is unused. If no read without preceding redeclaration for the variable is found in the flow,
   * we return true, otherwise false.
   * {@code instructionToStartSearchFrom} can be declaration, or write access. {@code depth} is used to prevent endless recursion.
   */
  private static boolean variableWriteIsUnused(String variableName,
                                               PhpInstruction instructionToStartSearchFrom,
                                               Collection<PsiElement> readReferencesInUseListToCollect,
                                               int depth) {
    // Giving up past the limit returns false, so deep or cyclic closure chains are treated as
    // used.
    if (depth >= DEPTH_LIMIT) {
      return false;
    }
    // Each entry is a next access of the variable reached from the starting point.
    PhpAccessVariableInstruction[] followingInstructions =
      PhpControlFlowUtil.getFollowingVariableAccessInstructions(instructionToStartSearchFrom, variableName, true);
    for (PhpAccessVariableInstruction instruction : followingInstructions) {
      // Non-null only when the access sits in the use list of a function, which is then that
      // function.
      Function closure = (Function)PhpPsiUtil.getParentByCondition(PhpUseImpl.getUseList(instruction.getAnchor()), Function.INSTANCEOF);
      boolean read = !instruction.getAccess().isWrite() && !instruction.getAccess().isWriteRef();
      // A closure captures the value: record the use-list entry and search the closure body from
      // its entry point; any use there makes the outer write used. Example: $a = 1; $f = function
      // () use ($a) { return $a; }; the return reads $a outside any use list, so the result is
      // false.
      if (closure != null && closure.isClosure()) {
        readReferencesInUseListToCollect.add(instruction.getAnchor());
        if (!variableWriteIsUnused(variableName, closure.getControlFlow().getEntryPoint(), readReferencesInUseListToCollect, depth + 1)) {
          return false;
        }
      }
      // A read outside any use list is a real use; a read inside a use list does not count by
      // itself, and the search goes on after it in the outer flow.
      if (read) {
        if (closure == null) {
          return false;
        }
        if (!variableWriteIsUnused(variableName, instruction, readReferencesInUseListToCollect, depth + 1)) {
          return false;
        }
      }
      else if (instruction.getAccess().isReadWrite() || instruction.getAnchor().getParent() instanceof ArrayAccessExpression) {
        return false;
      }
    }
    return true;
  }

  private static void registerProblem(final PhpAccessVariableInstruction instruction,
                                      final PsiElement variable,
                                      String caseDescription,
                                      final boolean isOnTheFly,
                                      final @NotNull ProblemsHolder holder,
                                      boolean canSafelyRemoveVariable) {
    // On the fly the message names the variable and the case and may carry the removal fix; batch
    // runs use the generic message with no fix.
    if (isOnTheFly) {
      holder.registerProblem(variable,
                             PhpBundle.message("inspection.unused.local.variable.problem", instruction.getVariableName(), caseDescription),
                             ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                             canSafelyRemoveVariable
                             ? new LocalQuickFix[]{new PhpRemoveUnusedLocalVariableWithoutSuccessorQuickFix(instruction.getVariableName().toString())}
                             : LocalQuickFix.EMPTY_ARRAY);
    }
    else {
      holder.registerProblem(variable, getErrorBatch(), ProblemHighlightType.LIKE_UNUSED_SYMBOL, LocalQuickFix.EMPTY_ARRAY);
    }
  }

  /**
   * Walks back over earlier accesses of the same variable and returns the first whose anchor's
   * grandparent is a static statement, stopping there; null when none is found.
   */
  private static @Nullable PhpAccessVariableInstruction getStaticAccess(final @NotNull PhpAccessVariableInstruction accessInstruction) {
    final Ref<PhpAccessVariableInstruction> isStaticFound = new Ref<>();
    PhpControlFlowUtil.processPreviousVariableAccesses(accessInstruction, true, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PhpPsiElement anchor = instruction.getAnchor();
        PsiElement parent = anchor.getParent();
        if (parent != null && parent.getParent() instanceof PhpStaticStatement) {
          isStaticFound.set(instruction);
          return false;
        }
        return true;
      }
    });
    return isStaticFound.get();
  }

  /**
   * Settings read through the getters below and written by OptionsPanel.
   */
  @SuppressWarnings("PublicField")
  public boolean ENABLE_IN_FILE_SCOPE = false;
  public boolean DONT_REPORT_FOREACH_VALUE = true;
  public boolean DONT_REPORT_CATCH_EXCEPTION = true;
  public boolean DONT_REPORT_INSIDE_LIST = false;
  public boolean DONT_REPORT_ASSIGNMENT_TO_NULL = true;
  public boolean DONT_REPORT_INDIRECT_ACCESS = true;

  public boolean isDontReportForeachValue() {
    return DONT_REPORT_FOREACH_VALUE;
  }

  /**
   * When the project's language level supports catches without a variable, unused catch variables
   * are always reported, whatever DONT_REPORT_CATCH_EXCEPTION holds.
   */
  public boolean isDontReportUnusedCatchException(@NotNull Project project) {
    if (PhpLanguageFeature.NON_CAPTURING_CATCHES.isSupported(project)) return false;
    return DONT_REPORT_CATCH_EXCEPTION;
  }

  public boolean isDontReportInsideList() {
    return DONT_REPORT_INSIDE_LIST;
  }

  public boolean isDontReportAssignmentToNull() {
    return DONT_REPORT_ASSIGNMENT_TO_NULL;
  }

  public boolean isDontReportIndirectAccess() {
    return DONT_REPORT_INDIRECT_ACCESS;
  }

  @Override
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  /**
   * Removes an unused variable according to its parent shape: catch variable, assignment, or
   * anything else such as a use-list entry. myVariableName only feeds the family name text.
   */
  private static final class PhpRemoveUnusedLocalVariableWithoutSuccessorQuickFix extends PhpQuickFixBase {
    private final String myVariableName;

    private PhpRemoveUnusedLocalVariableWithoutSuccessorQuickFix(String variableName) {
      myVariableName = variableName;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull String getFamilyName() {
      return PhpBundle.message("php.remove.unused.local.variable.without.successor.quick.fix.family.name", myVariableName);
    }

    /**
     * Each branch wraps its edits in runWriteActionIfWritable, because the assignment branch may
     * first show a dialog, which must happen outside a write action.
     */
    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final Variable variable = ObjectUtils.tryCast(descriptor.getPsiElement(), Variable.class);
      if (variable == null) {
        return;
      }
      final PsiElement assignment = variable.getParent();
      // Catch: delete the variable and the whitespace before it, so catch (E $e) becomes catch
      // (E).
      if (assignment instanceof Catch) {
        runWriteActionIfWritable(assignment, () -> {
          if (variable.getPrevSibling() instanceof PsiWhiteSpace) {
            variable.getPrevSibling().delete();
          }
          variable.delete();
        });
      }
      else if (assignment instanceof AssignmentExpression) {
        // Nothing happens when the assignment has no enclosing statement.
        final PsiElement statement = PhpPsiUtil.getParentByCondition(assignment, Statement.INSTANCEOF);
        if (statement != null) {
          final PhpPsiElement value = ((AssignmentExpression)assignment).getValue();
          // A compound assignment used as a value, such as f($x += 2), becomes f($x + 2) so the
          // expression keeps its result; a standalone one goes to the branch below.
          if (assignment instanceof SelfAssignmentExpression && possibleArgument(assignment)) {
            final PsiElement binaryExpression = createBinaryOperationFromSelfAssignment((SelfAssignmentExpression)assignment);
            if (binaryExpression != null) {
              runWriteActionIfWritable(assignment, () -> {
                assignment.replace(binaryExpression);
              });
            }
          }
          else {
            // Keep only the right-hand side when it may have side effects and the user does not
            // choose full removal; in unit test mode the dialog is skipped and the value is kept.
            final boolean replaceAssignmentWithValue =
              value != null && PhpSideEffectDetector.canContainSideEffect(value) && !askToDeleteAssignmentCompletely(project, variable);
            deleteVariableInAssignment(variable, assignment, statement, value, replaceAssignmentWithValue);
          }
        }
      }
      else {
        // Any other parent, such as a use list: remove the variable together with a comma.
        runWriteActionIfWritable(variable, () -> {
          deleteFromUseList(variable);
        });
      }
    }

    /**
     * The body runs inside a write action and is skipped if the variable's file cannot be made
     * writable.
     */
    private static void runWriteActionIfWritable(PsiElement element, Runnable runnable) {
      WriteAction.run(() -> {
        if (ensureWritable(element)) {
          runnable.run();
        }
      });
    }

    private static boolean ensureWritable(PsiElement variable) {
      return ReadonlyStatusHandler.ensureFilesWritable(variable.getProject(), variable.getContainingFile().getVirtualFile());
    }

    /**
     * Strips one trailing '=' from the operator text, so "+=" becomes "+" and "??=" becomes "??",
     * then parses "$x + value" from text. Returns null if the operation, variable or value is
     * absent, or if nothing remains after the strip.
     */
    private static @Nullable BinaryExpression createBinaryOperationFromSelfAssignment(@NotNull SelfAssignmentExpression assignment) {
      final PsiElement operation = assignment.getOperation();
      final PhpPsiElement variable = assignment.getVariable();
      final PhpPsiElement value = assignment.getValue();
      if (operation != null && variable != null && value != null) {
        final CharSequence operationText = StringUtil.trimEnd(operation.getText(), '=');
        if (!StringUtil.isEmpty(operationText)) {
          return PhpPsiElementFactory.createPhpPsiFromText(assignment.getProject(), BinaryExpression.class,
                                      String.format("%s %s %s", variable.getText(), operationText, value.getText()));
        }
      }
      return null;
    }

    /**
     * True when the assignment is nested in an expression, a statement that takes an argument, or
     * a call's argument list, meaning its value is consumed.
     */
    private static boolean possibleArgument(PsiElement expression) {
      PsiElement parent = expression.getParent();
      return parent instanceof PhpExpression || parent instanceof StatementWithArgument || parent instanceof ParameterList;
    }

    /**
     * Before deleting or replacing the statement, reruns variableWriteIsUnused only to collect the
     * closure use-list entries that capture this value and removes them; the access instruction is
     * looked up from the variable while it is still attached.
     */
    private static void deleteVariableInAssignment(Variable variable,
                                                   PsiElement assignment,
                                                   PsiElement statement,
                                                   PhpPsiElement assignmentValue,
                                                   boolean replaceAssignmentWithValue) {
      runWriteActionIfWritable(variable, () -> {
        PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
        if (instruction != null) {
          Collection<PsiElement> readReferencesInUseList = new SmartList<>();
          variableWriteIsUnused(variable.getName(), instruction, readReferencesInUseList, 0);
          readReferencesInUseList.forEach(PhpRemoveUnusedLocalVariableWithoutSuccessorQuickFix::deleteFromUseList);
        }
        if (replaceAssignmentWithValue) {
          assignment.replace(assignmentValue);
        }
        else {
          statement.delete();
        }
      });
    }

    /**
     * Deletes the element together with an adjacent comma, so use ($a, $b) becomes use ($b).
     */
    private static void deleteFromUseList(PsiElement variable) {
      PhpCodeEditUtil.removeStatementWithDelivery(variable, PhpTokenTypes.opCOMMA);
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }

    /**
     * True only when the user presses the "remove" button; "transform" or closing the dialog keeps
     * the value. Unit test mode returns false without asking.
     */
    private static boolean askToDeleteAssignmentCompletely(final @NotNull Project project, final Variable variable) {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return false;
      }

      return Messages.showYesNoDialog(project,
                                      PhpBundle.message(
                                        "inspection.unused.local.variable.problem.fix.side.effects.found.dialog.message",
                                        variable.getName()),
                                      PhpBundle.message("inspection.unused.local.variable.problem.fix.side.effects.found.dialog.title"),
                                      PhpBundle.message("remove"),
                                      PhpBundle.message("transform"),
                                      Messages.getWarningIcon()
      ) == Messages.YES;
    }
  }

  /**
   * Checkbox panel for five of the settings; each box starts from its field and writes every
   * change straight back to it.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myEnableInFileScopeCheckBox;
    private JCheckBox myDontReportForeachValueCheckBox;
    private JCheckBox myDontReportInsideListCheckBox;
    private JCheckBox myDontReportAssignmentToNull;
    private JCheckBox myDontReportIndirectAccess;

    public OptionsPanel() {
      // Must come first: setupUI creates the checkboxes used below.
      setupUI();
      myEnableInFileScopeCheckBox.setSelected(ENABLE_IN_FILE_SCOPE);
      // The file-scope box listens for action events, while the others listen to changes on their
      // button model.
      myEnableInFileScopeCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          ENABLE_IN_FILE_SCOPE = myEnableInFileScopeCheckBox.isSelected();
        }
      });
      myDontReportForeachValueCheckBox.setSelected(DONT_REPORT_FOREACH_VALUE);
      myDontReportForeachValueCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          DONT_REPORT_FOREACH_VALUE = myDontReportForeachValueCheckBox.isSelected();
        }
      });
      myDontReportInsideListCheckBox.setSelected(DONT_REPORT_INSIDE_LIST);
      myDontReportInsideListCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          DONT_REPORT_INSIDE_LIST = myDontReportInsideListCheckBox.isSelected();
        }
      });
      myDontReportAssignmentToNull.setSelected(DONT_REPORT_ASSIGNMENT_TO_NULL);
      myDontReportAssignmentToNull.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          DONT_REPORT_ASSIGNMENT_TO_NULL = myDontReportAssignmentToNull.isSelected();
        }
      });
      myDontReportIndirectAccess.setSelected(DONT_REPORT_INDIRECT_ACCESS);
      myDontReportIndirectAccess.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          DONT_REPORT_INDIRECT_ACCESS = myDontReportIndirectAccess.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    /**
     * @noinspection ALL
     */
    public JComponent getRootComponent() {
      return myOptionsPanel;
    }

    /**
     * @noinspection ALL
     */
    private void setupUI() {
      myOptionsPanel = new JPanel();
      // Six rows in one column: rows 0 to 4 hold the five checkboxes and row 5 a vertical spacer
      // that takes up any extra height.
      myOptionsPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      myDontReportForeachValueCheckBox = new JCheckBox();
      // This initial state is overwritten by the constructor from DONT_REPORT_FOREACH_VALUE.
      myDontReportForeachValueCheckBox.setSelected(false);
      this.loadButtonText(myDontReportForeachValueCheckBox,
                          DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                            .getString("inspection.unused.local.variable.option.description.foreach"));
      myOptionsPanel.add(myDontReportForeachValueCheckBox,
                         new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final Spacer spacer1 = new Spacer();
      myOptionsPanel.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                      1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      null, null, null, 0, false));
      myDontReportInsideListCheckBox = new JCheckBox();
      this.loadButtonText(myDontReportInsideListCheckBox,
                          DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                            .getString("inspection.unused.local.variable.option.description.list"));
      myOptionsPanel.add(myDontReportInsideListCheckBox,
                         new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      myEnableInFileScopeCheckBox = new JCheckBox();
      myEnableInFileScopeCheckBox.setSelected(false);
      this.loadButtonText(myEnableInFileScopeCheckBox,
                          DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                            .getString("inspection.unused.local.variable.option.description.file.scope"));
      myOptionsPanel.add(myEnableInFileScopeCheckBox,
                         new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      myDontReportAssignmentToNull = new JCheckBox();
      this.loadButtonText(myDontReportAssignmentToNull,
                          DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                            .getString("inspection.unused.local.variable.option.description.null"));
      myOptionsPanel.add(myDontReportAssignmentToNull,
                         new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      myDontReportIndirectAccess = new JCheckBox();
      this.loadButtonText(myDontReportIndirectAccess,
                          DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                            .getString("inspection.unused.local.variable.option.indirect.access"));
      myOptionsPanel.add(myDontReportIndirectAccess,
                         new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    private void loadButtonText(AbstractButton component, String text) {
      // '&' marks the next character as the mnemonic and is dropped; "&&" gives a literal '&' and
      // a trailing '&' is dropped. Only the first mnemonic counts. Example: "Don't &report" shows
      // "Don't report" with mnemonic 'r' at index 6.
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          i++;
          if (i == text.length()) break;
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      component.setText(result.toString());
      if (haveMnemonic) {
        component.setMnemonic(mnemonic);
        component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }

  }
}
