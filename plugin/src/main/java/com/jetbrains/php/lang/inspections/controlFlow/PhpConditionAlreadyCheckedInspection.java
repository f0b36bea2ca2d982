/*
 * Reports PHP conditions whose outcome an earlier check in the same scope already decides, and
 * offers fixes for them. For each scope holder, the visitor walks the control flow and takes every
 * true-branch condition instruction. It also takes the right operand of any short-circuit
 * expression. Initial-state analyzers turn each such condition into a variable state. The code
 * then walks the predecessors with a matching backward analyzer to find an earlier state that
 * covers or excludes it. Text ranges already reported are kept in a set shared across the walk, so
 * nested conditions are not reported twice. The static helpers (analyzer creation, compatibility
 * test, a configurable two-pass lookup) are public so that other callers can reuse the same
 * lookup.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemHighlightType;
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
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpNullSafeDerefConditionInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpAmbiguousCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpStrictVariableDfaState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpScopeHolderVisitor;
import com.jetbrains.php.lang.inspections.codeSmell.PhpInstanceofIsAlwaysTrueInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array.PhpDfaBasedArrayAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array.PhpPreviousArrayDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.cast.PhpDfaBasedTypeCastAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.cast.PhpPreviousTypeCastDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field.PhpDfaBasedFieldAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field.PhpPreviousFieldDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function.PhpDfaBasedFunctionAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function.PhpPreviousFunctionDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.variable.PhpDfaBasedVariableAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.variable.PhpPreviousVariableDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantInspection.ConstantValue;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConditionAlreadyCheckedInspection extends PhpInspection {
  /**
   * Shared fallback state for null-safe dereferences. When the instruction's own state gives no
   * verdict, getCompatibleState also tests the earlier state against strict not-null.
   */
  private static final PhpStrictVariableDfaState STRICT_NOT_NULL = new PhpStrictVariableDfaState(PhpDfaBasedTypeState.NOT_NULL);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpScopeHolderVisitor() {
      @Override
      protected void check(@NotNull final PhpScopeHolder scopeHolder) {
        final PhpControlFlow flow = scopeHolder.getControlFlow();
        // Ranges of conditions already reported in this scope. It grows during the walk and is
        // read by checkCondition to skip any condition that encloses one of them.
        Collection<TextRange> checkedRanges = new HashSet<>();
        // Text ranges of the conditions of all true-branch condition instructions in the flow. A
        // short-circuit right operand that also appears here has its own range inside this set, so
        // checkCondition skips it and leaves it to the regular condition path.
        final Set<TextRange> conditionsPresentedInControlFlowConditions =
          StreamEx.of(flow.getInstructions()).select(PhpConditionInstruction.class).filter(PhpConditionInstruction::getResult)
            .map(PhpConditionInstruction::getCondition).nonNull().map(PsiElement::getTextRange).toSet();
        PhpControlFlowUtil.processFlow(flow, new PhpInstructionProcessor() {
          @Override
          public boolean processConditionInstruction(PhpConditionInstruction instruction) {
            // The cast assumes every condition instruction in this flow is the Impl class. The
            // right operand is checked with searchFromSelf set, and against both range sets,
            // before the instruction's own condition is handled.
            PsiElement circuitRightOperand = ((PhpConditionInstructionImpl)instruction).getShortCircuitRightOperand();
            if (circuitRightOperand != null && checkCondition(instruction, circuitRightOperand, true,
                                                              ContainerUtil.union(conditionsPresentedInControlFlowConditions,
                                                                                  checkedRanges))) {
              checkedRanges.add(circuitRightOperand.getTextRange());
            }
            PsiElement condition = instruction.getCondition();

            // Only the true branch of each condition is examined, so a condition is judged once
            // rather than once per outcome. False-branch instructions return true without calling
            // super, which continues the walk.
            if (condition != null && instruction.getResult()) {
              if (checkCondition(instruction, condition, false, checkedRanges)) {
                checkedRanges.add(condition.getTextRange());
              }
              return super.processConditionInstruction(instruction);
            }
            return true;
          }
        }
        );
      }

      private boolean checkCondition(PhpConditionInstruction instruction,
                                     PsiElement condition,
                                     boolean searchFromSelf,
                                     Collection<TextRange> checkedRanges) {
        // Conditions that may have side effects are never reported, because removing or
        // constant-folding them would change behaviour.
        if (PhpSideEffectDetector.canContainSideEffect(condition, true, true)) {
          return false;
        }
        // Containment, not equality: if an inner part of this condition was already reported, the
        // outer one is skipped as well.
        if (checkedRanges.stream().anyMatch((t) -> condition.getTextRange().contains(t))) {
          return false; // do not duplicate warnings
        }
        // A short-circuit right operand is always analysed as if it were true. Otherwise the
        // instruction's own result is used, which is true on the path from
        // processConditionInstruction. The first state that produces a report ends the loop.
        for (PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state : getState(instruction, condition,
                                                                                      searchFromSelf || instruction.getResult(), true)) {
          if (doCheckState(instruction, condition, searchFromSelf, state)) {
            return true;
          }
        }
        return false;
      }

      private boolean doCheckState(PhpConditionInstruction instruction,
                                   PsiElement condition,
                                   boolean searchFromSelf,
                                   PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state) {
        // States with no variable name or an unknown type carry nothing to compare against an
        // earlier check.
        if (state == null || StringUtil.isEmpty(state.getVariableName()) || state.getState() == PhpDfaBasedTypeState.UNKNOWN) {
          return false;
        }

        // A whole logical expression (&&, || and similar, after removing parentheses) is only
        // judged when its state is an ambiguous composite. Otherwise its parts are judged on their
        // own.
        if (isLogicalExpr(condition) && !(state.getState() instanceof PhpAmbiguousCompositeTypeState)) {
          return false;
        }

        // The pair holds the earlier instruction that decides this condition, and whether it makes
        // the condition always true (true) or always false (false).
        Pair<PhpInstruction, Boolean> checked = getAlreadyCheckedInstruction(instruction, condition, state, searchFromSelf);
        if (checked == null) {
          return false;
        }
        PhpInstruction alreadyCheckedInstruction = checked.first;

        PsiElement alreadyCoveredCondition = alreadyCheckedInstruction.getAnchor();

        // When the deciding instruction is anchored on a function, the state comes from its
        // parameter. The message and navigation then point at the parameter with the state's
        // variable name, or nothing is reported if no such parameter exists.
        if (alreadyCoveredCondition instanceof Function) {
          alreadyCoveredCondition = findParameterByName((Function)alreadyCoveredCondition, state.getVariableName());
        }

        boolean prevInstructionIsCondition = alreadyCheckedInstruction instanceof PhpConditionInstruction;
        // An earlier non-condition instruction, such as an evaluation or assignment, counts as
        // result true. This only picks the "evaluated" message variant below.
        boolean result = !prevInstructionIsCondition || ((PhpConditionInstruction)alreadyCheckedInstruction).getResult();
        if (alreadyCoveredCondition != null) {
          ConstantValue value = checked.second ? ConstantValue.TRUE : ConstantValue.FALSE;
          // A null-safe dereference is reported on its operator instead of on the condition. The
          // method returns true even when handleNullSafeDeref registers nothing, so the range is
          // still marked as checked.
          if (instruction instanceof PhpNullSafeDerefConditionInstructionImpl) {
            handleNullSafeDeref(instruction.getAnchor(), alreadyCoveredCondition.getText(), value, prevInstructionIsCondition, result);
            return true;
          }
          LocalQuickFix[] fixes = getFixes(condition, alreadyCoveredCondition, isOnTheFly, value);
          // The message keys take numeric choices. For example, always true after an earlier false
          // branch gives choice 1 and result 0.
          int choice = value == ConstantValue.TRUE ? 1 : 0;
          @Nls String message = prevInstructionIsCondition
              ? PhpBundle.message("inspection.message.always.true.because", choice, alreadyCoveredCondition.getText(), result ? 1 : 0)
              : PhpBundle.message("inspection.message.always.true.because.evaluated", choice, alreadyCoveredCondition.getText());
          holder.registerProblem(condition, message, fixes);
          return true;
        }
        return false;
      }

      // Only an always-true verdict is reported, meaning the null-safe operator is not needed. An
      // always-false verdict builds the message but registers nothing.
      private void handleNullSafeDeref(PsiElement classReference, String alreadyCoveredCondition, ConstantValue value,
                                      boolean prevInstructionIsCondition, boolean prevInstructionResult) {
        int choice = value == ConstantValue.TRUE ? 1 : 0;
        if (classReference == null) {
          return;
        }
        @Nls String message = prevInstructionIsCondition ? PhpBundle
          .message("inspection.nullsafe.deref.unnecessary.because", choice, alreadyCoveredCondition, prevInstructionResult ? 1 : 0)
          : PhpBundle.message("inspection.nullsafe.deref.unnecessary.because.evaluated", choice, alreadyCoveredCondition);
        if (value == ConstantValue.TRUE) {
          // The token after the class reference, ignoring whitespace, is taken as the null-safe
          // operator. Both the highlight and the delete fix apply to that token.
          PsiElement opQuest = PhpPsiUtil.getNextSiblingIgnoreWhitespace(classReference, true);
          if (opQuest == null) {
            return;
          }
          holder.registerProblem(opQuest, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL, new PhpDeleteElementQuickFix(opQuest));
        }
      }

      // Two passes over the predecessors. The first passes through negations; the second stops at
      // them and is used only when the first finds no compatible earlier state.
      private Pair<@NotNull PhpInstruction, Boolean> getAlreadyCheckedInstruction(@NotNull PhpConditionInstruction instruction,
                                                                                  PsiElement condition,
                                                                                  PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                                  boolean searchFromSelf) {

        PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> previousStateFromDFA =
          getStateFromPreviousDFA(instruction, condition, searchFromSelf, currentState, false);
        Pair<PhpInstruction, Boolean> compatibleStateFromPreviousDFA = getCompatibleState(condition, currentState, previousStateFromDFA);
        if (compatibleStateFromPreviousDFA != null) {
          return compatibleStateFromPreviousDFA;
        }

        PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> previousStateFromDfaStopOnNegations =
          getStateFromPreviousDFA(instruction, condition, searchFromSelf, currentState, true);
        Pair<PhpInstruction, Boolean> compatibleStateFromPreviousDfaStopOnNegations =
          getCompatibleState(condition, currentState, previousStateFromDfaStopOnNegations);
        if (compatibleStateFromPreviousDfaStopOnNegations != null) {
          return compatibleStateFromPreviousDfaStopOnNegations;
        }
        return null;
      }

      @Nullable
      private PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getStateFromPreviousDFA(
        @NotNull PhpConditionInstruction instruction,
        PsiElement condition, boolean searchFromSelf,
        PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState, boolean stopOnNegations) {
        // The condition's own range is passed to the backward analyzer as the outer range, for
        // both passes.
        TextRange outerTextRange = condition.getTextRange();
        PhpPreviousDfaAnalyzerProcessor dfaStateProcessor =
          createPreviousAnalyzer(condition, currentState, stopOnNegations, outerTextRange, true);
        // Null happens when the field or array analyzer factory cannot build a processor for the
        // state's name. In that case the pass finds nothing.
        if (dfaStateProcessor == null) {
          return null;
        }
        // Walks backward from the instruction, starting with the instruction itself when
        // searchFromSelf is set. The processor collects the earliest deciding state, which is then
        // read back.
        PhpControlFlowUtil.processPredecessors(instruction, searchFromSelf, dfaStateProcessor);
        return dfaStateProcessor.getState();
      }
    };
  }

  @Nullable
  public static PhpPreviousDfaAnalyzerProcessor createPreviousAnalyzer(PsiElement condition,
                                                                      PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                      boolean stopOnNegations, TextRange outerTextRange, boolean global) {
    // The analyzer is picked from the current state's variable name and argument info, so the
    // backward search follows the same kind of expression that produced the state.
    return createAnalyzer(currentState.getVariableName().toString(), stopOnNegations, outerTextRange, condition, currentState,
                          currentState.getInfo(), global);
  }

  @Nullable
  public static PhpPreviousDfaAnalyzerProcessor createAnalyzer(String stateVariableName, boolean stopOnNegations, TextRange outerTextRange,
                                                               PsiElement condition,
                                                               PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                               PhpStateArgumentInfo info, boolean global) {
    // Dispatch order matters: function-call info and type-cast info win over the name-based field
    // and array checks. Any state matched by none of them falls back to the plain variable
    // analyzer.
    if (info instanceof PhpStateArgumentInfo.PhpFunctionStateArgumentInfo) {
      return new PhpPreviousFunctionDfaAnalyzerProcessor(stateVariableName, stopOnNegations, outerTextRange, info, currentState, global);
    }
    else if (info instanceof PhpStateArgumentInfo.PhpTypeCastArgumentInfo) {
      return new PhpPreviousTypeCastDfaAnalyzerProcessor(stateVariableName, stopOnNegations, outerTextRange,
                                                         (PhpStateArgumentInfo.PhpTypeCastArgumentInfo)info, currentState, global);
    }
    else if (PhpPreviousFieldDfaAnalyzerProcessor.applicable(stateVariableName)) {
      return PhpPreviousFieldDfaAnalyzerProcessor
        .createFromVariableName(stateVariableName, condition, stopOnNegations, outerTextRange, currentState, global);
    }
    else if (PhpPreviousArrayDfaAnalyzerProcessor.applicable(stateVariableName)) {
      return PhpPreviousArrayDfaAnalyzerProcessor
        .createFromVariableName(stateVariableName, condition, stopOnNegations, outerTextRange, currentState, global);
    }
    else {
      return new PhpPreviousVariableDfaAnalyzerProcessor(stateVariableName, stopOnNegations, outerTextRange, currentState, true, global);
    }
  }

  /**
   * Runs every initial-state analyzer on the condition and collects each non-null, non-unknown
   * state. One condition can therefore yield several states, for example one per operand side.
   */
  public static @NotNull Collection<PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>> getState(
    PhpInstruction conditionInstruction, PsiElement condition, boolean result, boolean global) {
    Collection<PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>> res = new ArrayList<>();

    for (PhpInitialDfaBasedTypeStateAnalyzer processor : createProcessorsToFindInitialState()) {
      if (!global) {
        // Each call creates fresh processors, so the non-global setting never carries over into
        // another call.
        processor.setNonGlobal();
      }

      processor.processCondition(conditionInstruction, condition, result);

      PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = processor.getState();

      if (state != null && state.getState() != PhpDfaBasedTypeState.UNKNOWN) {
        res.add(state);
      }
    }
    return res;
  }

  public static @NotNull List<PhpInitialDfaBasedTypeStateAnalyzer> createProcessorsToFindInitialState() {
    // Ten analyzers: the five kinds with operands in source order, then the same five with binary
    // operands reversed. This order is the order of states in getState's result.
    return ContainerUtil.concat(getProcessors(false), getProcessors(true));
  }

  private static List<PhpInitialDfaBasedTypeStateAnalyzer> getProcessors(boolean reverseBinaryExpression) {
    return Arrays.asList(new PhpDfaBasedVariableAnalyzerProcessor(reverseBinaryExpression),
                         new PhpDfaBasedFieldAnalyzerProcessor(reverseBinaryExpression),
                         new PhpDfaBasedArrayAnalyzerProcessor(reverseBinaryExpression),
                         new PhpDfaBasedFunctionAnalyzerProcessor(reverseBinaryExpression),
                         new PhpDfaBasedTypeCastAnalyzerProcessor(reverseBinaryExpression));
  }


  @Nullable
  public static Parameter findParameterByName(Function function, CharSequence name) {
    // Returns the first parameter whose name matches under PhpLangUtil.equalsParameterNames, or
    // null if none matches.
    return ContainerUtil.find(function.getParameters(), parameter -> PhpLangUtil.equalsParameterNames(parameter.getName(), name));
  }

  public static boolean isSilenceOperator(PsiElement element) {
    // True only for a unary expression whose operator is the @ silence operator.
    return element instanceof UnaryExpression && PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PhpTokenTypes.opSILENCE);
  }

  /**
   * The visitor's two-pass lookup (past negations, then stopping at them) for a caller outside it:
   * the configurer sets up each backward analyzer (e.g. a debugger's injected state and stop point).
   */
  public static @Nullable PhpStateCompatibilityDescriptor getAlreadyCheckedInstruction(
    @NotNull PhpConditionInstruction instruction, @NotNull PsiElement condition,
    @NotNull PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState, boolean searchFromSelf,
    @NotNull Consumer<? super PhpPreviousDfaAnalyzerProcessor> configurer) {
    // Same order as the visitor: without stopping on negations first, then stopping on them.
    // Passes where no processor can be built are skipped.
    for (boolean stopOnNegations : new boolean[]{false, true}) {
      PhpPreviousDfaAnalyzerProcessor processor = createPreviousAnalyzer(condition, currentState, stopOnNegations, condition.getTextRange(), true);
      if (processor == null) continue;
      // The configurer runs before the walk, so anything it sets on the processor is already in
      // effect during processPredecessors.
      configurer.accept(processor);
      PhpControlFlowUtil.processPredecessors(instruction, searchFromSelf, processor);
      Pair<PhpInstruction, Boolean> compatible = getCompatibleState(condition, currentState, processor.getState());
      // Only the verdict is returned. Unlike the visitor's private variant, the deciding
      // instruction is dropped.
      if (compatible != null) return new PhpStateCompatibilityDescriptor(compatible.second);
    }
    return null;
  }

  /** Whether an earlier (or injected) state decides the condition: true = always true, false = always false. */
  public static final class PhpStateCompatibilityDescriptor {
    /**
     * Set once at construction. It holds the Boolean verdict from getCompatibleState, unboxed.
     */
    public final boolean myCompatibilityResult;

    PhpStateCompatibilityDescriptor(boolean compatibilityResult) {
      myCompatibilityResult = compatibilityResult;
    }
  }

  @Nullable
  private static Pair<PhpInstruction, Boolean> getCompatibleState(PsiElement condition,
                                                                 PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                 PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> previousState) {
    // A missing, unknown or ambiguous earlier state never decides anything, so it yields null
    // instead of a verdict.
    if (previousState == null) {
      return null;
    }
    PhpDfaBasedTypeState previousDfaState = previousState.getState();
    if (previousDfaState.is(PhpDfaBasedTypeState.UNKNOWN) ||
        previousDfaState.is(PhpDfaBasedTypeState.AMBIGUOUS)) {
      return null;
    }
    Boolean compatibleState = isCompatibleState(condition, previousDfaState, currentState.getState());
    if (compatibleState == null && currentState.getInstruction() instanceof PhpNullSafeDerefConditionInstructionImpl) {
      // for a null-safe dereference, also try the not-false and strictly not-null states
      compatibleState = ObjectUtils.chooseNotNull(
        isCompatibleState(condition, previousDfaState, PhpDfaBasedTypeState.NOT_FALSE),
        isCompatibleState(condition, previousDfaState, STRICT_NOT_NULL));
    }
    // The pair's instruction comes from the earlier state, which is what the report names as the
    // cause.
    return compatibleState != null ? Pair.create(previousState.getInstruction(), compatibleState) : null;
  }

  @Nullable
  private static Boolean isCompatibleState(PsiElement condition, PhpDfaBasedTypeState previousDfaState, PhpDfaBasedTypeState state) {
    // Coverage is tested before exclusion, so a state that is both covered and excluded gives
    // TRUE. Null means the earlier state does not decide the condition.
    if (previousDfaState.coveredBy(condition.getProject(), state, true)) {
      return Boolean.TRUE;
    }
    else if (previousDfaState.excludedBy(condition.getProject(), state, true)) {
      return Boolean.FALSE;
    }
    return null;
  }

  public static boolean isModifyingAccess(final PhpAccessInstruction.Access access, boolean global) {
    // Write, write-by-reference and unset always count as modifying. Taking a reference for
    // reading counts only in global mode.
    return access.isWrite() || access.isWriteRef() || access.isUnset() || global && access.isReadRef();
  }

  private static boolean isLogicalExpr(PsiElement condition) {
    // Parentheses are removed first, so ($a && $b) counts as a logical expression just like $a &&
    // $b.
    condition = PhpPsiUtil.unparenthesize(condition);
    return condition instanceof BinaryExpression &&
           PhpTokenTypes.tsLOGICAL_OPS.contains(((BinaryExpression)condition).getOperationType());
  }

  private static LocalQuickFix @NotNull [] getFixes(PsiElement redundantCondition, PsiElement conditionToNavigate, boolean isOnTheFly,
                                                    ConstantValue constantValue) {
    Collection<LocalQuickFix> fixes = new ArrayList<>();
    // The first fix comes from the instanceof inspection and depends on whether the condition is
    // always true or always false.
    fixes.add(PhpInstanceofIsAlwaysTrueInspection.getFix(constantValue, redundantCondition));

    // The navigate-to-cause fix needs an editor, so it is offered only during on-the-fly
    // highlighting and not in batch runs.
    if (isOnTheFly) {
      fixes.add(new PhpShowCauseInstructionQuickFix(conditionToNavigate));
    }

    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  /**
   * Moves the caret to the earlier condition that made the reported one constant, highlights it
   * and shows a hint. The work is done in the editor-based invoke; the PSI-based invoke is empty.
   */
  public static class PhpShowCauseInstructionQuickFix extends LocalQuickFixOnPsiElement implements IntentionAction {
    public PhpShowCauseInstructionQuickFix(@NotNull PsiElement element) {
      super(element);
    }

    @Override
    public @NotNull @IntentionName String getText() {
      // The action text is the same as its family name.
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.navigate.to.cause");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // Always offered. A lost target is handled inside invoke instead.
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      // If the start element can no longer be resolved, the action does nothing.
      PsiElement condition = getStartElement();
      if (condition == null) {
        return;
      }
      // Opens the file that contains the earlier condition at its text offset. Highlighting and
      // the hint are then applied to the editor that was passed in.
      PsiNavigationSupport.getInstance().createNavigatable(project, condition.getContainingFile().getVirtualFile(),
                                                           condition.getTextOffset()).navigate(true);
      HighlightManager.getInstance(project).addOccurrenceHighlights(editor, new PsiElement[]{condition},
                                                                   EditorColors.IDENTIFIER_UNDER_CARET_ATTRIBUTES, true, null);
      HintManager.getInstance().showInformationHint(editor, getHintMessage());
    }

    /**
     * Subclasses can override this to show different hint text for the same navigation.
     */
    protected @NotNull @Nls String getHintMessage() {
      return PhpBundle.message("hint.evaluation.makes.subsequent.condition.always.true");
    }

    @Override
    public boolean startInWriteAction() {
      // Runs outside a write action because it only navigates and highlights, and never changes
      // the document.
      return false;
    }
  }
}
