/*
 * Walks a method's control flow backwards from a point where a variable's state is known,
 * collecting the states that earlier conditions and assignments imply, keyed by text range in
 * myProcessedRanges. processInstruction ends the walk at a caller's stop point, skips anchorless
 * instructions and those inside myOuterTextRange, and flags the result ambiguous when a dependency
 * may change. Conditions the base class cannot use, comparisons with other variables and traced
 * assigned values produce nested processors. getState runs these over earlier predecessors and
 * composes their results. Subclasses supply the element match, the analyzer and the nested
 * processor factory.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeStateInferredAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpPreviousDfaAnalyzerProcessor extends PhpDfaBasedTypeStateInferredAnalyzerProcessor {
  /**
   * Name given to states returned by nested processors; when it is null, those results are
   * discarded.
   */
  protected final String myArgumentName;
  /**
   * Passed to every analyzer this processor creates, except the primitive check on assigned
   * values, which always asks for true.
   */
  protected final boolean myStopOnNegations;
  /**
   * Range of the expression this processor started for; instructions inside it are skipped while
   * mySkipInnerRanges holds, and a parent composes this processor's result under it.
   */
  protected final TextRange myOuterTextRange;
  /**
   * State at the start point; its instruction number limits which instructions can queue nested
   * passes.
   */
  protected final PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> myCurrentState;
  /**
   * Each function tells whether an instruction may touch what the current state depends on.
   */
  @NotNull protected Collection<Function<PhpInstruction, Boolean>> myStateDependenciesCheckers;

  /**
   * Ranges already handled by outer processors; a condition overlapping any of them makes the
   * result ambiguous.
   */
  private final Collection<TextRange> myAlreadyCheckedRanges = new HashSet<>();
  /**
   * Nested processors keyed by the instruction they restart from; they run when getState is
   * called.
   */
  private final MultiMap<PhpInstruction,PhpPreviousDfaAnalyzerProcessor> myPreviousStatesProcessors = MultiMap.create();
  /**
   * Cleared for queued processors, so a restarted pass also sees conditions inside its own outer
   * range.
   */
  private boolean mySkipInnerRanges = true;
  /**
   * Assignments recorded for the tracked variable; getState returns null if one is numbered after
   * the recurring instruction.
   */
  private final Collection<PhpInstruction> myEffectiveWriteInstruction = new HashSet<>();
  /**
   * The start instruction, set when the walk came back to it, e.g. in a loop.
   */
  @Nullable private PhpInstruction myRecurrentlyProcessedInstruction = null;
  /**
   * When false, nested passes are neither queued nor replayed and assigned values are not traced
   * back.
   */
  private boolean myRestartable = true;
  // Set by a caller that knows the state at some point (e.g. a debugger frame): the walk stops at
  // the first instruction matching myConditionToStop and takes myInjectedState there.
  private Predicate<? super PhpInstruction> myConditionToStop = null;
  private PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> myInjectedState = null;

  /**
   * The dependency checkers are derived after the super constructor has set myGlobal, which they
   * read.
   */
  public PhpPreviousDfaAnalyzerProcessor(CharSequence variableName,
                                         @Nullable String argumentName,
                                         boolean stopOnNegations,
                                         TextRange outerTextRange,
                                         @Nullable PsiElement variable,
                                         PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                         boolean global) {
    super(variableName, variable, global);

    myArgumentName = argumentName;
    myStopOnNegations = stopOnNegations;
    myOuterTextRange = outerTextRange;
    myStateDependenciesCheckers = getStateDependenciesCheckers(currentState.getState());
    myCurrentState = currentState;
  }

  /**
   * Clears global mode, which is passed to argument info creation and modifying-access checks.
   */
  public void setNonGlobal() {
    myGlobal = false;
  }

  public void setConditionToStop(Predicate<? super PhpInstruction> condition) {
    myConditionToStop = condition;
  }

  /**
   * State registered at the first instruction matching the stop predicate; see processInstruction.
   */
  public void setInjectedState(PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> state) {
    myInjectedState = state;
  }

  /**
   * Variable checks and variable range checks contribute their argument info's checkers, and
   * delegate composites recursively concatenate those of all delegates. Other states have none, so
   * no instruction halts the walk for them.
   */
  @NotNull
  private Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(PhpDfaBasedTypeState currentState) {
    if (currentState instanceof PhpVariableCheckDfaBasedTypeState) {
      return ((PhpVariableCheckDfaBasedTypeState)currentState).myArgumentInfo.getStateDependenciesCheckers(myGlobal);
    }
    else if (currentState instanceof PhpStrictVariableCheckDfaBasedTypeState) {
      return ((PhpStrictVariableCheckDfaBasedTypeState)currentState).myArgumentInfo.getStateDependenciesCheckers(myGlobal);
    }
    else if (currentState instanceof PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState) {
      return ((PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState)currentState).myArgumentInfo.getStateDependenciesCheckers(myGlobal);
    }
    else if (currentState instanceof PhpDfaDelegateBasedTypeState) {
      return ((PhpDfaDelegateBasedTypeState)currentState)
        .delegates()
        .flatMap(s -> getStateDependenciesCheckers(s).stream())
        .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  public void setNonRestartable() {
    myRestartable = false;
  }

  /**
   * Checker that matches any access to a variable with the given name, compared by PHP
   * variable-name rules.
   */
  public static Function<PhpInstruction, Boolean> createVariableNameDependency(String variableName) {
    return i -> i instanceof PhpAccessVariableInstruction &&
                PhpLangUtil.equalsVariableNames(((PhpAccessVariableInstruction)i).getVariableName(), variableName);
  }

  @Override
  @NotNull
  public PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer() {
    return createAnalyzer(myStopOnNegations);
  }

  @Override
  @NotNull
  protected abstract PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations);

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    if (isInnerRangeToSkip(instruction)) {
      return true;
    }
    return super.processConditionInstruction(instruction);
  }

  /**
   * Anchorless instructions are always skipped; anchored ones only when skipping is on and the
   * outer range contains them. Example: outer range [10,30) skips an anchor at [12,20) but not one
   * at [25,35).
   */
  protected boolean isInnerRangeToSkip(PhpInstruction instruction) {
    final PsiElement prevCond = instruction.getAnchor();
    return prevCond == null || (mySkipInnerRanges && myOuterTextRange.contains(prevCond.getTextRange()));
  }

  /**
   * A condition intersecting any already-checked range would be counted twice, so the result is
   * marked ambiguous and false is returned. The condition must be non-null here.
   */
  @Override
  public boolean processCondition(PhpInstruction instruction, PsiElement condition, boolean result) {
    final TextRange range = condition.getTextRange();
    if (ContainerUtil.exists(myAlreadyCheckedRanges, range::intersects)) {
      myAmbiguous = true;
      return false;
    }

    return super.processCondition(instruction, condition, result);
  }

  /**
   * Compound assignments such as `.=` give nothing and are not recorded as writes. Otherwise the
   * write is recorded. A `new` with a known class FQN registers an instanceof state, and any other
   * value registers its primitive check state. If neither applies, the value's earlier state is
   * traced when restartable.
   */
  public boolean registerStateFromAssignedValue(PhpInstruction instruction, PsiElement value, @Nullable PsiElement variable) {
    if (PhpPsiUtil.getParentByCondition(value, AssignmentExpression.INSTANCEOF) instanceof SelfAssignmentExpression) {
      return false;
    }

    final CharSequence variableName = variable != null ? computeVariableName(variable) : null;
    myEffectiveWriteInstruction.add(instruction);
    if (value instanceof NewExpression) {
      final ClassReference reference = ((NewExpression)value).getClassReference();
      final String fqn = reference != null ? reference.getFQN() : null;
      if (StringUtil.isNotEmpty(fqn)) {
        PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state =
          new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(variableName,
                                                                                new PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState(fqn),
                                                                                instruction);
        registerState(instruction, TextRange.EMPTY_RANGE, state);
        return true;
      }
    }
    else {
      final PhpDfaBasedTypeState primitiveTypeCheckState = createAnalyzer(true).getPrimitiveTypeCheckState(value, false, true);
      if (primitiveTypeCheckState != null) {
        PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state =
          new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(variableName, primitiveTypeCheckState, instruction);

        registerState(instruction, value.getTextRange(), state);
        // The value's earlier state is also traced, but the method returns true either way.
        if (myRestartable) {
          registerStateFromPreviousAssignedValue(instruction, value, value.getTextRange());
        }
        return true;
      }
    }

    return value != null && myRestartable && registerStateFromPreviousAssignedValue(instruction, value, value.getTextRange());
  }

  protected CharSequence computeVariableName(PsiElement variable) {
    return myVariableName;
  }

  /**
   * Acts only for a value that argument info can describe. A processor for that argument walks the
   * predecessors of the assignment, with the value's range as its outer range, and only if the
   * assignment precedes the current state's instruction. Its renamed result is composed under
   * range. A null analyzer gives false.
   */
  private boolean registerStateFromPreviousAssignedValue(PhpInstruction instruction, PsiElement value, TextRange range) {
    final PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(value, myGlobal);
    if (info != null) {
      PhpPreviousDfaAnalyzerProcessor analyzer =
        PhpConditionAlreadyCheckedInspection.createAnalyzer(info.getArgumentName(),
                                                            myStopOnNegations,
                                                            value.getTextRange(),
                                                            value,
                                                            myCurrentState,
                                                            info instanceof PhpStateArgumentInfo.PhpFunctionStateArgumentInfo
                                                            ? (PhpStateArgumentInfo.PhpFunctionStateArgumentInfo)info
                                                            : null,
                                                            myGlobal);
      if (analyzer != null &&
          instruction.num() < myCurrentState.getInstruction().num()) {
        final PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state =
          getStateFromPreviousInstruction(instruction, analyzer);
        return registerStateFromPreviousInstruction(instruction, range, updateWithCurrentVariableName(state));
      }
    }
    return false;
  }

  /**
   * Renames the state to myArgumentName; a null input or a null name gives null, which is rejected
   * later.
   */
  @Nullable
  private PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> updateWithCurrentVariableName(PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> stateFromPreviousInstruction) {
    if (stateFromPreviousInstruction != null && myArgumentName != null) {
      return new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(myArgumentName,
                                                                                  stateFromPreviousInstruction.getState(),
                                                                                  stateFromPreviousInstruction.getInstruction(),
                                                                                  stateFromPreviousInstruction.getInfo());
    }
    return null;
  }

  /**
   * A modifying access to an element of the tracked array, e.g. `$a[0] = 1`, makes the state
   * unknown and stops the walk, since checks made before it no longer describe the array. The
   * state is named by the instruction's variable name.
   */
  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    ArrayAccessExpression anchor = (ArrayAccessExpression)instruction.getAnchor();
    if (sameElement(anchor.getValue()) &&
        PhpConditionAlreadyCheckedInspection.isModifyingAccess(instruction.getAccess(), myGlobal)) {
      setState(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(instruction.getVariableName(), PhpDfaBasedTypeState.UNKNOWN, instruction));
      return false;
    }
    return super.processArrayAccessInstruction(instruction);
  }

  /**
   * Returns null when ambiguous or when a recorded write is numbered after the recurring
   * instruction, e.g. recurring instruction 5 with a write at 8. Otherwise it replays queued
   * processors, composes their results, and returns the base state. Replays run again on every
   * call.
   */
  @Override
  @Nullable
  public PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getState() {
    if (!myAmbiguous) {
      if (myRecurrentlyProcessedInstruction == null ||
          !ContainerUtil.exists(myEffectiveWriteInstruction, i -> i.num() > myRecurrentlyProcessedInstruction.num())) {
        if (myRestartable) {
          for (Map.Entry<PhpInstruction, Collection<PhpPreviousDfaAnalyzerProcessor>> entry : myPreviousStatesProcessors.entrySet()) {
            for (PhpPreviousDfaAnalyzerProcessor processor : entry.getValue()) {
              final PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>
                state = getStateFromPreviousInstruction(entry.getKey(), processor);
              registerStateFromPreviousInstruction(entry.getKey(), processor.myOuterTextRange,
                                                   updateWithCurrentVariableName(state));
            }
          }
        }
        return super.getState();
      }
    }
    return null;
  }

  /**
   * The stop predicate is tested first, even inside the outer range. Skip checks follow, and a
   * possible dependency change then marks the result ambiguous and stops the walk.
   */
  @Override
  public boolean processInstruction(PhpInstruction instruction) {
    if (myConditionToStop != null && myConditionToStop.test(instruction)) {
      // A stop point without an anchor (e.g. a statement instruction) keeps the state under an empty range.
      if (myInjectedState != null) {
        PsiElement anchor = instruction.getAnchor();
        registerState(instruction, anchor != null ? anchor.getTextRange() : TextRange.EMPTY_RANGE, myInjectedState);
      }
      return false;
    }
    if (isInnerRangeToSkip(instruction)) {
      return true;
    }

    if (dependenciesMayBeInvalidated(instruction, myStateDependenciesCheckers, myGlobal)) {
      myAmbiguous = true;
      return false;
    }
    return super.processInstruction(instruction);
  }

  /**
   * True when the instruction is a call or a modifying access and any checker matches it. Example:
   * a write to `$a` with a checker for `$a` counts, while a plain read does not.
   */
  public static boolean dependenciesMayBeInvalidated(PhpInstruction instruction,
                                                       Collection<Function<PhpInstruction, Boolean>> checkers,
                                                       boolean global) {
    return (instruction instanceof PhpAccessInstruction &&
            PhpConditionAlreadyCheckedInspection.isModifyingAccess(((PhpAccessInstruction)instruction).getAccess(), global) ||
           (instruction instanceof PhpCallInstruction)
           )
           && ContainerUtil.exists(checkers, checker -> checker.apply(instruction));
  }

  public abstract boolean sameElement(@Nullable PsiElement element);

  /**
   * When the base class rejects a condition's state, a nested processor for its range is queued
   * with the same stop predicate and injected state. Every rejected state may also queue a pass
   * for a compared variable.
   */
  @Override
  protected boolean registerState(PhpInstruction instruction,
                                  TextRange outerRange,
                                  @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> state) {
    final boolean result = super.registerState(instruction, outerRange, state);
    if (!result) {
      if (instruction instanceof PhpConditionInstruction) {
        PhpPreviousDfaAnalyzerProcessor processor = createProcessor(outerRange);
        processor.myConditionToStop = myConditionToStop;
        processor.myInjectedState = myInjectedState;
        registerProcessorToRestartPassForPreviousStates(instruction, processor);
      }
      registerStateFromVariableComparisons(instruction, outerRange, state.getState());
    }
    return result;
  }

  /**
   * For a non-negated comparison with another variable, e.g. `$a == $b`, finds the matching child
   * of the last analyzed instruction's anchor and queues a processor for it. Returns early when
   * not restartable, or when there is no info or no matching child.
   */
  private void registerStateFromVariableComparisons(PhpInstruction instruction, TextRange outerRange, PhpDfaBasedTypeState dfaState) {
    if (!myRestartable) {
      return;
    }
    PhpStateArgumentInfo info = getInfoFromVariableComparisons(dfaState);
    if (info == null) {
      return;
    }

    final PsiElement variable = ContainerUtil.find(PsiTreeUtil.findChildrenOfType(myLastDfaInstruction.getAnchor(), PhpPsiElement.class),
                                                   v -> sameInfo(info, v));
    if (variable == null) {
      return;
    }

    final PhpPreviousDfaAnalyzerProcessor analyzer =
      PhpConditionAlreadyCheckedInspection.createAnalyzer(info.getArgumentName(),
                                                          myStopOnNegations,
                                                          outerRange,
                                                          variable,
                                                          myCurrentState,
                                                          info instanceof PhpStateArgumentInfo.PhpFunctionStateArgumentInfo ? (PhpStateArgumentInfo.PhpFunctionStateArgumentInfo)info : null,
                                                          myGlobal);
    if (analyzer != null) {
      registerProcessorToRestartPassForPreviousStates(instruction, analyzer);
    }
  }

  /**
   * Only instructions at or before the current state's instruction are queued.
   */
  private void registerProcessorToRestartPassForPreviousStates(PhpInstruction instruction, PhpPreviousDfaAnalyzerProcessor processor) {
    if (!myRestartable) {
      return;
    }

    if (instruction.num() <= myCurrentState.getInstruction().num()) {
      processor.mySkipInnerRanges = false;
      myPreviousStatesProcessors.putValue(instruction, processor);
    }
  }

  /**
   * Only non-negated strict or loose variable checks supply argument info; strict is tested first.
   */
  @Nullable
  private static PhpStateArgumentInfo getInfoFromVariableComparisons(PhpDfaBasedTypeState dfaState) {
    if (dfaState instanceof PhpVariableBasedTypeState && !((PhpVariableBasedTypeState)dfaState).isNegated()) {
      if (dfaState instanceof PhpStrictVariableCheckDfaBasedTypeState) {
        return ((PhpStrictVariableCheckDfaBasedTypeState)dfaState).myArgumentInfo;
      }
      else if (dfaState instanceof PhpVariableCheckDfaBasedTypeState) {
        return ((PhpVariableCheckDfaBasedTypeState)dfaState).myArgumentInfo;
      }
    }
    return null;
  }

  /**
   * Matches when argument info can be built for the element and its argument name is the same.
   */
  private boolean sameInfo(PhpStateArgumentInfo info, PsiElement v) {
    PhpStateArgumentInfo curInfo = PhpStateArgumentInfo.tryCreateInfo(v, myGlobal);
    return curInfo != null && curInfo.getArgumentName().equals(info.getArgumentName());
  }

  /**
   * Accepts a known state for the same variable whose instruction strictly precedes instruction,
   * composes it into outerRange, and returns true.
   */
  protected boolean registerStateFromPreviousInstruction(PhpInstruction instruction,
                                                         TextRange outerRange,
                                                         PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> s) {
    if (s != null && !isUnknown(s) && sameVariableName(s.getVariableName())) {
      PhpInstruction prevInstruction = s.getInstruction();
      if (prevInstruction != null && prevInstruction.num() < instruction.num()) {
        myProcessedRanges.put(outerRange, composeStates(outerRange, s));
        return true;
      }
    }
    return false;
  }

  /**
   * Same-variable states under the range become composites with s, and other states are copied. An
   * empty range gives just s; a range holding only other variables' states keeps them without s.
   */
  @NotNull
  protected List<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> composeStates(
    TextRange outerRange,
    PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> s) {
    final List<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> composed = new ArrayList<>();

    for (PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> dfaState : new ArrayList<>(myProcessedRanges.get(outerRange))) {
      if (sameVariableName(dfaState.getVariableName())) {
        composed.add(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState(dfaState.getVariableName(),
                                                            new PhpCompositeTypeState(dfaState.getState(), s.getState())));
      }
      else {
        composed.add(dfaState);
      }
    }

    return composed.isEmpty() ? Collections.singletonList(s) : composed;
  }

  /**
   * Gives the nested processor every range this one processed or inherited, plus the stop
   * predicate and injected state, then walks the predecessors and returns its state.
   */
  @Nullable
  protected PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getStateFromPreviousInstruction(PhpInstruction instruction,
                                                                                                                 PhpPreviousDfaAnalyzerProcessor processor) {
    processor.myAlreadyCheckedRanges.addAll(myProcessedRanges.keySet());
    processor.myAlreadyCheckedRanges.addAll(myAlreadyCheckedRanges);
    if (myConditionToStop != null) {
      processor.myConditionToStop = myConditionToStop;
      processor.myInjectedState = myInjectedState;
    }
    PhpControlFlowUtil.processPredecessors(instruction, false,
                                           processor);
    return processor.getState();
  }

  protected abstract PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange);

  /**
   * Records the original instruction as the reference point for getState's write check.
   */
  @Override
  public void handleSelfInstructionRecurringProcess(@NotNull PhpInstruction originalInstruction,
                                                    @NotNull PhpInstruction recurrentlyProcessedInstruction) {
    myRecurrentlyProcessedInstruction = originalInstruction;
  }
}
