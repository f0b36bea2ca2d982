/*
 * Reports PHP conditions whose outcome is already decided by an earlier check of the same variable
 * along the control flow. For each scope, the visitor walks the condition instructions and derives
 * the variable state that each condition asserts. It then searches the predecessor instructions
 * for an earlier condition state that covers or excludes that state, and stops at a write, a
 * reference or an unset. A hit is registered on the later condition with a message that quotes the
 * earlier one. The hit offers a constant-value fix and, in the editor, a fix that jumps to the
 * earlier condition. Reported ranges are shared across the walk of one scope, so a condition that
 * encloses an already reported one is not reported again.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpAmbiguousCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeStateInferredAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpScopeHolderVisitor;
import com.jetbrains.php.lang.inspections.codeSmell.PhpInstanceofIsAlwaysTrueInspection;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Inspection entry point; all of the analysis runs per scope holder inside the visitor built
 * below.
 */
public class PhpConditionAlreadyCheckedInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpScopeHolderVisitor() {
      @Override
      protected void check(@NotNull PhpScopeHolder scopeHolder) {

        // Each scope holder has its own control flow; both range collections below exist only for
        // this scope.
        PhpControlFlow flow = scopeHolder.getControlFlow();

        // Text ranges of conditions already reported in this scope; checkCondition skips any
        // condition whose range encloses one of these.
        Collection<TextRange> checkedRanges = new HashSet<>();

        // Ranges of the conditions of true-result condition instructions, which the second check
        // in processConditionInstruction examines when it reaches their instruction.
        Set<TextRange> conditionsPresentedInControlFlowConditions =
          StreamEx.of(flow.getInstructions())
          .select(PhpConditionInstruction.class)
          .filter(PhpConditionInstruction::getResult)
          .map(PhpConditionInstruction::getCondition)
          .nonNull()
          .map(PsiElement::getTextRange)
          .toSet();

        PhpControlFlowUtil.processFlow(flow, new PhpInstructionProcessor() {
          @Override
          public boolean processConditionInstruction(PhpConditionInstruction instruction) {
            // The right-hand operand recorded for short-circuit evaluation on this instruction, or
            // null when there is none.
            PsiElement circuitRightOperand = ((PhpConditionInstructionImpl)instruction).getShortCircuitRightOperand();

            // The operand is checked with searchFromSelf set to true, so its state is derived as
            // if it holds. The union also makes the check skip any operand whose range encloses a
            // true-branch condition.
            if (circuitRightOperand != null
                && checkCondition(instruction, circuitRightOperand, true, ContainerUtil.union(conditionsPresentedInControlFlowConditions, checkedRanges))) {
              checkedRanges.add(circuitRightOperand.getTextRange());
            }

            PsiElement condition = instruction.getCondition();
            // Only the true outcome of a condition is examined; false-result instructions return
            // true and the walk simply continues.
            if (condition != null && instruction.getResult()) {

              if (checkCondition(instruction, condition, false, checkedRanges)) {
                checkedRanges.add(condition.getTextRange());
              }
              return super.processConditionInstruction(instruction);
            }
            return true;
          }
        });
      }

      final boolean checkCondition(PhpConditionInstruction instruction,
                                   PsiElement condition,
                                   boolean searchFromSelf,
                                   Collection<TextRange> checkedRanges) {
        // The candidate is dropped when it encloses a reported range. For example, once `$a`
        // inside `$a && $b` is reported, the whole `$a && $b` is skipped.
        if (checkedRanges.stream().anyMatch(t -> condition.getTextRange().contains(t))) {
          return false;
        }
        PhpDfaBasedTypeStateInferredAnalyzerProcessor processor = new PhpDfaBasedTypeStateInferredAnalyzerProcessor(null, null, true);
        // The assumed outcome is true for short-circuit operands. Otherwise it is the
        // instruction's own result, which the caller has already required to be true.
        processor.processCondition(instruction, condition, searchFromSelf || instruction.getResult());
        PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState state = processor.getState();
        // With no tracked variable, or with an unknown state, there is nothing to compare, so no
        // report is made.
        if (state == null || StringUtil.isEmpty(state.getVariableName()) || state.getState() == PhpDfaBasedTypeState.UNKNOWN) {
          return false;
        }
        // A logical binary condition goes on to be compared only when its derived state is an
        // ambiguous composite; any other state gives no report.
        if (isLogicalExpr(condition) && !(state.getState() instanceof PhpAmbiguousCompositeTypeState)) {
          return false;
        }
        // first is the earlier instruction; second is TRUE when the earlier state covers the
        // current one and FALSE when it excludes it.
        Pair<PhpInstruction, Boolean> checked =
          getAlreadyCheckedInstruction(instruction, condition, state, searchFromSelf);
        if (checked == null) {
          return false;
        }
        PhpInstruction alreadyCheckedInstruction = checked.first;
        // Only an earlier condition instruction with a non-null condition element produces a
        // report; any other outcome returns false.
        if (alreadyCheckedInstruction instanceof PhpConditionInstruction) {
          PsiElement alreadyCoveredCondition = ((PhpConditionInstruction)alreadyCheckedInstruction).getCondition();
          boolean result = ((PhpConditionInstruction)alreadyCheckedInstruction).getResult();

          if (alreadyCoveredCondition != null) {
            PhpExpressionAlwaysConstantInspection.ConstantValue value = checked.second
                                                                        ? PhpExpressionAlwaysConstantInspection.ConstantValue.TRUE
                                                                        : PhpExpressionAlwaysConstantInspection.ConstantValue.FALSE;
            LocalQuickFix[] fixes = getFixes(condition, alreadyCoveredCondition, isOnTheFly, value);
            // Message arguments are 1 or 0 for the deduced constant, the text of the earlier
            // condition, and 1 or 0 for the branch of the earlier check. For example, an earlier
            // true-branch check that covers this one gives (1, its text, 1).
            holder.registerProblem(condition,
                                   PhpBundle.message("inspection.message.always.true.because",
                                                     value == PhpExpressionAlwaysConstantInspection.ConstantValue.TRUE ? 1 : 0,
                                                     alreadyCoveredCondition.getText(),
                                                     result ? 1 : 0),
                                   fixes
            );
            // Returning true makes the caller add this condition's range to checkedRanges.
            return true;
          }
        }
        return false;
      }

      // Walks the predecessors while tracking only the current condition's variable, and returns
      // the instruction whose state decides the condition, or null.
      private Pair<PhpInstruction, Boolean> getAlreadyCheckedInstruction(@NotNull PhpConditionInstruction instruction,
                                                                         PsiElement condition,
                                                                         PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState currentState,
                                                                         boolean searchFromSelf) {
        // Conditions that lie inside this range, such as the condition itself and its operands,
        // are ignored below, so the condition cannot match itself.
        TextRange outerTextRange = condition.getTextRange();
        PhpDfaBasedTypeStateInferredAnalyzerProcessor dfaStateProcessor =
          new PhpDfaBasedTypeStateInferredAnalyzerProcessor(currentState.getVariableName(), null, true) {
            @Override
            public boolean processConditionInstruction(PhpConditionInstruction instruction) {

              PsiElement prevCond = instruction.getCondition();

              // Only conditions outside the current one feed the tracked state.
              if (prevCond != null && !outerTextRange.contains(prevCond.getTextRange())) {
                return super.processConditionInstruction(instruction);
              }
              return true;
            }

            @Override
            public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
              PhpAccessInstruction.Access access = instruction.getAccess();
              // a write, reference or unset of the variable makes its earlier state unknown
              if (sameVariableName(instruction.getVariableName()) &&
                  (access.isWrite() || access.isWriteRef() || access.isReadRef() || access.isUnset())) {
                // Storing UNKNOWN and returning false ends the walk; the caller then returns null,
                // so no earlier check is reported across a reassignment.
                myDfaBasedTypeState = new PhpVariableDfaStateWithInstruction(instruction.getVariableName(), PhpDfaBasedTypeState.UNKNOWN, instruction);
                return false;
              }
              return true;
            }
          };
        // With searchFromSelf true, the instruction under check also takes part in the search.
        PhpControlFlowUtil.processPredecessors(instruction, searchFromSelf, dfaStateProcessor);
        PhpDfaBasedTypeStateInferredAnalyzerProcessor.PhpVariableDfaStateWithInstruction previousState = dfaStateProcessor.getState();
        if (previousState == null) {
          return null;
        }
        PhpDfaBasedTypeState previousDfaState = previousState.getState();
        // An unknown or ambiguous earlier state gives no reliable answer, so nothing is reported.
        if (previousDfaState.is(PhpDfaBasedTypeState.UNKNOWN) || previousDfaState.is(PhpDfaBasedTypeState.AMBIGUOUS)) {
          return null;
        }
        // coveredBy is tried before excludedBy, so a state that satisfies both tests is reported
        // as a constant true.
        if (previousDfaState.coveredBy(condition.getProject(), currentState.getState(), true)) {
          return Pair.create(previousState.getInstruction(), Boolean.TRUE);
        }
        if (previousDfaState.excludedBy(condition.getProject(), currentState.getState(), true)) {
          return Pair.create(previousState.getInstruction(), Boolean.FALSE);
        }
        return null;
      }
    };
  }

  /**
   * Parentheses are removed first, so `($a && $b)` is still treated as a logical expression.
   */
  static boolean isLogicalExpr(PsiElement condition) {
    condition = PhpPsiUtil.unparenthesize(condition);
    return condition instanceof BinaryExpression &&
           PhpTokenTypes.tsLOGICAL_OPS.contains(((BinaryExpression)condition).getOperationType());
  }

  /**
   * Returns one fix in batch mode and two on the fly, because the navigation fix needs an open
   * editor.
   */
  static @NotNull LocalQuickFix @NotNull [] getFixes(PsiElement redundantCondition,
                                                     PsiElement conditionToNavigate,
                                                     boolean isOnTheFly,
                                                     PhpExpressionAlwaysConstantInspection.ConstantValue constantValue) {
    Collection<LocalQuickFix> fixes = new ArrayList<>();
    // The constant-value fix comes from the instanceof inspection and targets the redundant
    // condition.
    fixes.add(PhpInstanceofIsAlwaysTrueInspection.getFix(constantValue, redundantCondition));
    if (isOnTheFly) {
      fixes.add(new PhpShowCauseInstructionQuickFix(conditionToNavigate));
    }
    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  /**
   * Quick fix and intention that takes the user to the earlier condition that makes the reported
   * one constant; it changes no code.
   */
  private static class PhpShowCauseInstructionQuickFix extends LocalQuickFixOnPsiElement implements IntentionAction {

    protected PhpShowCauseInstructionQuickFix(@NotNull PsiElement element) {
      super(element);
    }

    @IntentionName
    public @NotNull String getText() {
      // The display text is the same as the family name.
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {

    }

    @IntentionFamilyName
    public @NotNull String getFamilyName() {
      // The family name is read from the PHP message bundle.
      return PhpBundle.message("intention.family.name.navigate.to.cause");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // Always offered once attached, since it only navigates.
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PsiElement condition = getStartElement();
      // Returns early when no start element is available.
      if (condition == null) return;
      // Moves the caret to the text offset of the earlier condition in its own file.
      PsiNavigationSupport.getInstance()
        .createNavigatable(project, condition.getContainingFile().getVirtualFile(), condition.getTextOffset()).navigate(true);

      // Highlights the earlier condition with the identifier-under-caret colours, then shows an
      // explanatory hint in the same editor.
      HighlightManager.getInstance(project).addOccurrenceHighlights(editor, new PsiElement[]{condition},
                                                                   EditorColors.IDENTIFIER_UNDER_CARET_ATTRIBUTES,
                                                                   true, null);
      HintManager.getInstance().showInformationHint(editor, PhpBundle.message(
        "hint.evaluation.makes.subsequent.condition.always.true"));
    }

    @Override
    public boolean startInWriteAction() {
      // Navigation, highlighting and hints edit nothing, so no write action is requested.
      return false;
    }
  }
}
