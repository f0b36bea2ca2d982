/*
 * Walks a method's control flow backwards from a point where a variable's state is known,
 * gathering what earlier conditions and assignments imply about that variable into per-range
 * states. processInstruction filters each instruction: a caller's stop predicate ends the walk,
 * instructions inside myOuterTextRange are skipped, and anything that may change what the state
 * depends on halts it as ambiguous. Conditions the base class cannot use, comparisons with other
 * variables and traced assigned values spawn nested processors. getState replays these over
 * earlier predecessors, up to DEPTH_LIMIT deep, and composes their results. composeStrictState
 * then sharpens the combined state and records excluded delegates.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpForeachStartHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpAmbiguousCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpClassEqualToState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeStateInferredAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison;
import com.jetbrains.php.codeInsight.typeInference.PhpTextRangeIntersectionIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpChooserFunctionsIndex;

import it.unimi.dsi.fastutil.ints.IntConsumer;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

import static com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.ALWAYS_BOOL;
import static com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PROBABLY_FALSE;
import static com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.STRICT_ALWAYS_TRUE;
import static com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState.ALWAYS_FALSE;
import static com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState.NOT_FALSE;

/**
 * Subclasses choose which PSI element is the tracked one (sameElement), which analyzer turns
 * conditions into states, and how a nested processor for a given text range is built; the walk
 * itself is shared.
 */
public abstract class PhpPreviousDfaAnalyzerProcessor extends PhpDfaBasedTypeStateInferredAnalyzerProcessor {
  /**
   * Primitive string check; it is registered directly for a `.=` assignment, whose result in PHP
   * is always a string, and it is also the first checker tried by composeStrictState.
   */
  private static final PhpNotNullByPrimitiveTypeChecker ALWAYS_STRING = new PhpNotNullByPrimitiveTypeChecker("is_string");

  /**
   * Tried in order by composeStrictState; each checker that yields a strict composite replaces the
   * state built so far, so later checkers work on the earlier result.
   */
  private static final Collection<PhpNotNullByPrimitiveTypeChecker> PRIMITIVE_TYPE_CHECKERS = List.of(ALWAYS_STRING,
                                                                                                      new PhpNotNullByPrimitiveTypeChecker("is_int"),
                                                                                                      new PhpNotNullByPrimitiveTypeChecker("is_float"));

  /**
   * State known at the starting point of the walk. Its instruction number bounds which
   * instructions may queue nested passes, and its state supplies the dependency checkers; nested
   * processors for assigned values get a copy moved to the assignment instruction.
   */
  @SuppressWarnings("FieldNotUsedInToString")
  protected final PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> myCurrentState;

  /**
   * Maps an ambiguous composite state to those of its children that another delegate excludes; it
   * is set-valued, so a pair found through several delegate pairs is kept once. Filled by
   * composeStrictState and read through getSkippedStates.
   */
  private final MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> mySkippedStates = MultiMap.createSet();

  @SuppressWarnings("FieldNotUsedInToString")
  protected final Project myProject;
  /**
   * Name given by updateWithCurrentVariableName to states brought back from nested passes; when it
   * is null, those states are discarded and nothing from the nested pass is registered.
   */
  protected final String myArgumentName;
  /**
   * Range of the expression this processor was started for; instructions anchored inside it are
   * skipped, so the expression's own parts do not count as earlier checks. A parent also composes
   * this processor's replayed state under this range.
   */
  protected final TextRange myOuterTextRange;

  /**
   * Each function answers whether an instruction may touch something the current state was derived
   * from; a match in processInstruction marks the result ambiguous and halts the walk.
   */
  protected @NotNull @Unmodifiable Collection<Function<PhpInstruction, Boolean>> myStateDependenciesCheckers;

  /**
   * Ranges already handled by outer processors. They are kept as a plain set to hand down to
   * deeper processors and in the intersection index for the lookup in processCondition;
   * addAlreadyCheckedRanges updates both together.
   */
  private final Collection<TextRange> myAlreadyCheckedRanges = new HashSet<>();
  private final PhpTextRangeIntersectionIndex myAlreadyCheckedRangesIndex = new PhpTextRangeIntersectionIndex();
  /**
   * Nested processors keyed by the instruction whose predecessors they must walk; they are queued
   * during the walk and run only when getState is called.
   */
  private final MultiMap<PhpInstruction, PhpPreviousDfaAnalyzerProcessor> myPreviousStatesProcessors = MultiMap.create();

  /**
   * Assignment instructions that set the tracked variable, recorded even when they yield no state;
   * getState drops the collected states if any of them is numbered after the recurring
   * instruction.
   */
  private final Collection<PhpInstruction> myEffectiveWriteInstruction = new HashSet<>();

  /**
   * Set when the walk comes back to the instruction it started from, which happens inside loops.
   */
  @SuppressWarnings("FieldNotUsedInToString")
  private @Nullable PhpInstruction myRecurrentlyProcessedInstruction = null;

  /**
   * When false, no nested processors are queued or replayed and assigned values are not traced
   * further back; set through setNonRestartable.
   */
  private boolean myRestartable = true;

  /**
   * Caller-supplied predicate: the first matching instruction ends the walk and, if an injected
   * state exists, that state is registered under the instruction's anchor range. It is copied into
   * every nested processor.
   */
  private Predicate<? super PhpInstruction> myConditionToStop = null;

  // nesting level of chained previous-state processors, bounded by DEPTH_LIMIT
  private int myDepth = 1;

  /**
   * Turns off global mode. The flag is passed to argument info creation and modifying-access
   * checks, and without it getFQN skips constructor resolution and processWrappedValues does not
   * unwrap chooser functions.
   */
  public void setNonGlobal() {
    myGlobal = false;
  }

  /**
   * The dependency checkers are computed here, after the super constructor has set myGlobal, which
   * getStateDependenciesCheckers reads.
   */
  public PhpPreviousDfaAnalyzerProcessor(Project project,
                                         CharSequence variableName,
                                         @Nullable String argumentName,
                                         boolean stopOnNegations,
                                         TextRange outerTextRange,
                                         @Nullable PsiElement variable,
                                         PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                         boolean global) {
    super(variableName, variable, global, stopOnNegations, Collections.emptySet());
    myProject = project;
    myArgumentName = argumentName;
    myOuterTextRange = outerTextRange;

    myStateDependenciesCheckers = getStateDependenciesCheckers(currentState.getState());

    myCurrentState = currentState;
  }

  /**
   * States carrying argument info contribute the checkers of every info. If that info list is
   * empty, a delegate composite is still searched recursively and its delegates' checkers are
   * concatenated. Any other state has no dependencies, so processInstruction never halts for it.
   */
  @NotNull
  protected @Unmodifiable Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(PhpDfaBasedTypeState currentState) {
    if (currentState instanceof PhpStateWithArgumentInfo) {
      Collection<PhpStateArgumentInfo> infos = ((PhpStateWithArgumentInfo)currentState).getInfo(myGlobal);
      if (!infos.isEmpty()) {
        return infos.stream().flatMap(info -> info.getStateDependenciesCheckers(myGlobal).stream()).collect(Collectors.toList());
      }
    }
    if (currentState instanceof PhpDfaDelegateBasedTypeState) {
      return ((PhpDfaDelegateBasedTypeState)currentState).delegates().flatMap(s -> getStateDependenciesCheckers(s).stream()).collect(
        Collectors.toList());
    }

    return Collections.emptyList();
  }

  public void setNonRestartable() {
    myRestartable = false;
  }

  public void setConditionToStop(Predicate<? super PhpInstruction> condition) {
    myConditionToStop = condition;
  }

  /**
   * Joins two optional states. A null second returns the first, a null first returns the second,
   * and two states give a delegate state labelled with name holding s before f. Name and info come
   * from s; the instruction comes from s unless s has none.
   */
  @Nullable
  protected PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> composeStates(@Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> f,
                                                                                   @Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> s,
                                                                                   String name) {
    if (s == null) {
      return f;
    }
    if (f != null) {
      PhpDfaDelegateBasedTypeState combinedState = new PhpDfaDelegateBasedTypeState(name, s.getState(), f.getState());
      PhpInstruction instruction = ObjectUtils.chooseNotNull(s.getInstruction(), f.getInstruction());
      return new PhpVariableDfaStateWithInstruction<>(s.getVariableName(), combinedState, instruction, s.getInfo());
    }
    return s;
  }

  /**
   * Builds a checker that matches accesses to a variable of the given name. It also matches calls
   * to a function that cannot be resolved and receives that variable as an argument, since such a
   * call cannot be ruled out as changing it.
   */
  public static Function<PhpInstruction, Boolean> createVariableNameDependency(String variableName) {
    return i -> {
      if (i instanceof PhpAccessVariableInstruction) {
        return PhpLangUtil.equalsVariableNames(((PhpAccessVariableInstruction)i).getVariableName(), variableName);
      }
      else if (i instanceof PhpCallInstruction) {
        return isUnresolvedFunctionWithVariableParameter(variableName, (PhpCallInstruction)i);
      }
      return false;
    };
  }

  /**
   * Because of the && order, the reference is resolved only when a matching argument exists; an
   * empty multiResolve result is what counts as unresolved.
   */
  public static boolean isUnresolvedFunctionWithVariableParameter(CharSequence variableName, PhpCallInstruction i) {
    return isParameterWithNameExists(variableName, i) && i.getFunctionReference().multiResolve(false).length == 0;
  }

  /**
   * Only plain Variable arguments are compared, using parameter-name rules, so `$a` inside `$a[0]`
   * or inside a nested call argument does not match.
   */
  private static boolean isParameterWithNameExists(CharSequence variableName, PhpCallInstruction i) {
    return ContainerUtil.exists(i.getFunctionReference().getParameters(),
                                parameter -> parameter instanceof Variable &&
                                             PhpLangUtil.equalsParameterNames(((Variable)parameter).getName(), variableName));
  }

  @Override
  public @NotNull PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer() {
    PhpPreviousDfaBaseStateConditionDFAnalyzer analyzer = createAnalyzer(myStopOnNegations);
    analyzer.addDependencyCheckers(myStateDependenciesCheckers);
    return analyzer;
  }

  /**
   * Subclasses build the analyzer; the assigned-value helpers call this with true regardless of
   * the processor's own stopOnNegations.
   */
  protected abstract @NotNull PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations);

  /**
   * Conditions inside the outer range are passed over, but returning true keeps the traversal
   * going.
   */
  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    if (isInnerRangeToSkip(instruction)) {
      return true;
    }
    return super.processConditionInstruction(instruction);
  }

  /**
   * Instructions without an anchor are never skipped. Example: an outer range [10,30) contains an
   * anchor at [12,20), so that instruction is skipped, while one at [25,35) is not.
   */
  protected boolean isInnerRangeToSkip(PhpInstruction instruction) {
    PsiElement prevCond = instruction.getAnchor();
    return prevCond != null && myOuterTextRange.contains(prevCond.getTextRange());
  }

  /**
   * A condition overlapping a range already checked by an outer pass would be counted twice, so
   * the result is marked ambiguous and the traversal is halted; getState then returns only the
   * declared range state. Null conditions are ignored.
   */
  @Override
  public boolean processCondition(PhpInstruction instruction, @Nullable PsiElement condition, boolean result) {
    if (condition == null) return true;
    TextRange range = condition.getTextRange();
    if (myAlreadyCheckedRangesIndex.intersects(range)) {
      myAmbiguous = true;
      haltTraversal();
      return false;
    }
    return super.processCondition(instruction, condition, result);
  }

  /**
   * At the start of a foreach over the tracked element, a not-empty check is registered for the
   * array under its range. This is skipped when the tracked element is also the loop's key or
   * value, which the loop reassigns.
   */
  @Override
  public boolean processHostInstruction(PhpHostInstruction instruction) {
    if (instruction instanceof PhpForeachStartHostInstructionImpl) {
      PsiElement array = ((PhpForeachStartHostInstructionImpl)instruction).getArray();
      ForeachStatement foreach = PhpPsiUtil.getParentOfClass(array, ForeachStatement.class);
      if (sameElement(array) && foreach != null && !sameElement(foreach.getKey()) && !sameElement(foreach.getValue())) {
        return registerState(instruction,
                             array.getTextRange(),
                             createAnalyzer().createState(array, PhpCompositeTypeState.NOT_EMPTY_CHECK));
      }
    }
    return super.processHostInstruction(instruction);
  }

  /**
   * Handles only modifying accesses where the anchor is the assignment's left side, e.g. `$a` in
   * `$a = $c ? 1 : 'x'`; any other access returns false. The right side is then split into its
   * possible values.
   */
  public boolean registerStateFromAssignedValue(PhpAccessInstruction instruction) {
    PhpAccessInstruction.Access access = instruction.getAccess();
    if (PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, myGlobal)) {
      AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(instruction.getAnchor(), AssignmentExpression.class);
      if (assignment != null && assignment.getVariable() == instruction.getAnchor()) {
        PhpPsiElement value = assignment.getValue();
        return registerStateFromWrappedAssignedValue(instruction, value, instruction.getAnchor());
      }
    }
    return false;
  }

  /**
   * Recursively splits a value into the expressions it can evaluate to and requires the processor
   * to accept every one, stopping at the first refusal. Example: `$c ? ($a ?? $b) : 1` visits
   * `$a`, `$b` and `1`. In global mode, a call to a function indexed as returning some of its
   * arguments is replaced by those arguments.
   */
  public static boolean processWrappedValues(PsiElement value,
                                             Processor<? super PsiElement> processor,
                                             boolean global) {
    if (value instanceof TernaryExpression) {
      return processWrappedValues(((TernaryExpression)value).getTrueVariant(), processor, global) &&
             processWrappedValues(((TernaryExpression)value).getFalseVariant(), processor, global);
    }
    if (value instanceof BinaryExpression && ((BinaryExpression)value).getOperationType() == PhpTokenTypes.opCOALESCE) {
      return processWrappedValues(((BinaryExpression)value).getLeftOperand(), processor, global) &&
             processWrappedValues(((BinaryExpression)value).getRightOperand(), processor, global);
    }
    if (value instanceof ParenthesizedExpression) {
      return processWrappedValues(((ParenthesizedExpression)value).getArgument(), processor, global);
    }
    if (value instanceof FunctionReference && global) {
      IntSet indices = PhpChooserFunctionsIndex.getReturnedIndices((FunctionReference)value);
      Collection<PsiElement> chosenArguments = createChooseArgumentState((FunctionReference)value, indices);
      if (!chosenArguments.isEmpty()) {
        return ContainerUtil.all(chosenArguments, argument -> processWrappedValues(argument, processor, true));
      }
    }
    return processor.process(value);
  }

  /**
   * Registers a state for each possible value. When that value sits inside a larger expression,
   * the outer expression's own primitive state is merged into the entries for the value.
   */
  protected boolean registerStateFromWrappedAssignedValue(PhpInstruction instruction,
                                                          @Nullable PsiElement value,
                                                          @Nullable PsiElement variable) {
    return processWrappedValues(value, v -> {
      if (registerStateFromAssignedValue(instruction, v, variable)) {
        if (v != value) {
          mergeWithOuterValueState(value, v);
        }
        return true;
      }
      return false;
    }, myGlobal);
  }

  /**
   * Wraps every state already stored under the inner value's range in a delegate state together
   * with the outer expression's primitive state, and stores the list back under that range.
   * Nothing changes when the outer expression has no primitive state.
   */
  private void mergeWithOuterValueState(@Nullable PsiElement value, PsiElement v) {
    final PhpDfaBasedTypeState originalValueState =
      createAnalyzer(true).getPrimitiveTypeCheckState(value, false, true);

    if (originalValueState != null) {

      final TextRange range = v.getTextRange();
      List<PhpVariableDfaState<PhpDfaBasedTypeState>> amendedStates =
        ContainerUtil.map(myProcessedRanges.get(range),
                          s -> s.copy(
                            new PhpDfaDelegateBasedTypeState("", (PhpDfaBasedTypeState)s.getState(),
                                                             originalValueState)));
      put(range, amendedStates);
    }
  }

  /**
   * Maps each returned index to the call's argument. An empty index set, or any index past the
   * last argument, gives an empty list, so the caller handles the call itself. Example: indices
   * {1} on `f($x)` find no second argument and yield nothing.
   */
  private static Collection<PsiElement> createChooseArgumentState(FunctionReference functionCall, IntSet indices) {
    Collection<PsiElement> chosenArguments = new ArrayList<>();
    indices.forEach(((IntConsumer)i -> chosenArguments.add(functionCall.getParameter(i))));
    return !chosenArguments.contains(null) && !chosenArguments.isEmpty()
           ? chosenArguments
           : Collections.emptyList();
  }

  /**
   * Decides what an assignment tells about the variable, in this order. Null values and static
   * declarations give nothing. `.=` registers a string state, and other compound assignments give
   * nothing. A `new` with a known class registers a class-equality state; any other value uses its
   * primitive check. If none of these applies, the value's own earlier state is traced when
   * restartable.
   */
  public boolean registerStateFromAssignedValue(PhpInstruction instruction,
                                                @Nullable PsiElement value,
                                                @Nullable PsiElement variable) {
    if (value == null) return false;
    CharSequence variableName = variable != null ? computeVariableName(variable) : null;
    AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(value, AssignmentExpression.class);
    if (assignment != null && assignment.getParent() instanceof PhpStaticStatement) {
      //do not analyze static variables declaration
      return false;
    }
    if (assignment instanceof SelfAssignmentExpression) {
      if (((SelfAssignmentExpression)assignment).getOperationType() == PhpTokenTypes.opCONCAT_ASGN) {
        registerState(instruction,
                      value.getTextRange(),
                      new PhpVariableDfaStateWithInstruction<>(variableName, ALWAYS_STRING, instruction));
        return true;
      }
      return false;
    }

    // Recorded before the value is examined, so every plain assignment reaching here counts as a
    // write for getState, even if no state is derived.
    myEffectiveWriteInstruction.add(instruction);

    if (value instanceof NewExpression) {
      final ClassReference reference = ((NewExpression)value).getClassReference();

      String fqn = getFQN(reference);

      if (StringUtil.isNotEmpty(fqn)) {
        final PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = new
          PhpVariableDfaStateWithInstruction<>(
          variableName,
          PhpClassEqualToState.createClassEqualInstance(
            reference.getProject(), fqn, myGlobal),
          instruction);

        registerState(instruction, TextRange.EMPTY_RANGE, state);

        return true;
      }
    }
    else {
      if (doRegisterStateFromAssignedValue(instruction, value, variableName)) return true;
    }
    return myRestartable && registerStateFromPreviousAssignedValue(instruction, value, value.getTextRange());
  }

  /**
   * In global mode the constructor call is resolved, and the class FQN is used only if the
   * resolved constructors belong to exactly one class. With none or several classes, or outside
   * global mode, the reference's own FQN is used. A null reference gives null, which the caller
   * treats as empty.
   */
  private String getFQN(ClassReference reference) {
    if (reference != null && myGlobal) {
      Set<String> fqns = reference.multiResolveStrict(Method.class).stream()
        .map(PhpClassMember::getContainingClass)
        .filter(Objects::nonNull)
        .map(PhpNamedElement::getFQN)
        .collect(Collectors.toSet());
      if (fqns.size() == 1) {
        return ContainerUtil.getOnlyItem(fqns);
      }
    }
    return reference != null ? reference.getFQN() : null;
  }

  /**
   * Uses the primitive check that the analyzer derives from the value, e.g. for a literal, and
   * registers it under the value's range. When restartable, the value's earlier state is also
   * traced, but the result is true whether or not that adds anything.
   */
  protected boolean doRegisterStateFromAssignedValue(PhpInstruction instruction,
                                                     @Nullable PsiElement value,
                                                     CharSequence variableName) {
    if (value == null) return false;
    PhpDfaBasedTypeState primitiveTypeCheckState = createAnalyzer(true).getPrimitiveTypeCheckState(value, false, true);
    if (primitiveTypeCheckState != null) {
      final PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = new
        PhpVariableDfaStateWithInstruction<>(
        variableName,
        primitiveTypeCheckState,
        instruction);

      registerState(instruction, value.getTextRange(), state);
      if (myRestartable) {
        registerStateFromPreviousAssignedValue(instruction, value, value.getTextRange());
      }

      return true;
    }
    return false;
  }

  /**
   * By default the element is ignored and every state is named after the tracked variable;
   * subclasses can override this.
   */
  protected CharSequence computeVariableName(PsiElement variable) {
    return myVariableName;
  }

  /**
   * Acts only when argument info can describe the value. A processor for that argument is created
   * with the value's range as its outer range and the current state moved to this assignment. It
   * runs only for assignments numbered before the current state's instruction. Its result is
   * renamed via myArgumentName and composed under range. Function info is passed only for
   * function-based infos.
   */
  private boolean registerStateFromPreviousAssignedValue(PhpInstruction instruction, PsiElement value, TextRange range) {
    PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(value, myGlobal);

    if (info != null) {
      PhpPreviousDfaAnalyzerProcessor analyzer =
        PhpConditionAlreadyCheckedInspection.createAnalyzer(myProject,
                                                            info.getArgumentName(),
                                                            myStopOnNegations,
                                                            value.getTextRange(), value,
                                                            createStateWithInstruction(instruction),
                                                            info instanceof PhpStateArgumentInfo.PhpFunctionStateArgumentInfo
                                                            ? info
                                                            : null, myGlobal);

      if (analyzer != null && instruction.num() < myCurrentState.getInstruction().num()) {
        PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> previousState =
          getStateFromPreviousInstruction(instruction, analyzer);
        return registerStateFromPreviousInstruction(instruction, range, updateWithCurrentVariableName(previousState));
      }
    }

    return false;
  }

  /**
   * Keeps the variable name, state and info of the current state but ties them to the given
   * instruction, so the nested processor's restart checks compare against that point.
   */
  private @NotNull PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> createStateWithInstruction(PhpInstruction instruction) {
    return new PhpVariableDfaStateWithInstruction<>(myCurrentState.getVariableName(),
                                                    myCurrentState.getState(),
                                                    instruction,
                                                    myCurrentState.getInfo());
  }

  /**
   * Renames a nested result to myArgumentName. A null input or a null argument name gives null,
   * which registerStateFromPreviousInstruction rejects.
   */
  private @Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> updateWithCurrentVariableName(
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> stateFromPreviousInstruction) {
    if (stateFromPreviousInstruction != null && myArgumentName != null) {
      return new PhpVariableDfaStateWithInstruction<>(myArgumentName,
                                                      stateFromPreviousInstruction.getState(),
                                                      stateFromPreviousInstruction.getInstruction(),
                                                      stateFromPreviousInstruction.getInfo());
    }
    return null;
  }

  /**
   * The shared filtering runs first, so stop conditions, inner ranges and dependency changes apply
   * here too. A modifying access to an element of the tracked array, such as `$a[0] = 1`, sets the
   * state to unknown and stops the walk, since checks made before the write no longer describe the
   * array.
   */
  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    if (!processInstruction(instruction)) return false;
    ArrayAccessExpression anchor = (ArrayAccessExpression)instruction.getAnchor();
    if (sameElement(anchor.getValue()) && PhpConditionAlreadyCheckedInspection.isModifyingAccess(instruction.getAccess(), myGlobal)) {
      setUnknownState(instruction, computeVariableName(instruction, anchor.getValue()));
      return false;
    }
    return super.processArrayAccessInstruction(instruction);
  }

  /**
   * Hook for subclasses that need the instruction to name the state; by default only the element
   * is used.
   */
  protected @Nullable CharSequence computeVariableName(PhpArrayAccessInstruction instruction, PsiElement anchor) {
    return computeVariableName(anchor);
  }

  /**
   * Field and function references also get their declared int range state; other anchors get none.
   * Unless the walk was ambiguous or a recorded write is numbered after the recurring instruction,
   * queued nested processors are replayed and the base state is combined with the range state.
   * Example: recurring instruction 5 with a write at 8 returns only the range state. Replays run
   * again on every call.
   */
  @Override
  public @Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getState() {
    PhpDfaBasedTypeState rangesState = !(myAnchor instanceof FieldReference) && !(myAnchor instanceof FunctionReference)
                                       ? null
                                       : PhpDfaBaseStateConditionDFAnalyzer.getIntBoundRangesState(myAnchor, myGlobal);
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> rangeVariableState = rangesState != null
                                                                                  ? new PhpVariableDfaStateWithInstruction<>(
      computeVariableName(myAnchor), rangesState, myCurrentState.getInstruction())
                                                                                  : null;

    if (!myAmbiguous &&
        (myRecurrentlyProcessedInstruction == null || !ContainerUtil.exists(myEffectiveWriteInstruction,
                                                                            i -> i.num() > myRecurrentlyProcessedInstruction.num()))) {

      if (myRestartable) {
        for (Map.Entry<PhpInstruction, Collection<PhpPreviousDfaAnalyzerProcessor>> entry : myPreviousStatesProcessors.entrySet()) {
          for (PhpPreviousDfaAnalyzerProcessor processor : entry.getValue()) {
            PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state =
              getStateFromPreviousInstruction(entry.getKey(), processor);
            registerStateFromPreviousInstruction(entry.getKey(), processor.myOuterTextRange, updateWithCurrentVariableName(state));
          }
        }
      }
      PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = super.getState();
      if (state == null) {
        return rangeVariableState;
      }
      else if (rangeVariableState != null) {
        return composeStates(rangeVariableState, state, "COMBINED WITH DECLARED RANGE");
      }
      return state;
    }
    else {
      return rangeVariableState;
    }
  }

  /**
   * Works in three steps. A delegate composite that is always boolean gains a strict true or false
   * part when only one outcome is compatible; e.g. covered by NOT_FALSE but not PROBABLY_FALSE
   * adds STRICT_ALWAYS_TRUE. Then each primitive checker may add strict comparisons. Finally,
   * every ordered pair of delegates is checked for ambiguous children that one delegate excludes,
   * and these are recorded in mySkippedStates.
   */
  @Override
  protected PhpDfaBasedTypeState composeStrictState(PhpDfaBasedTypeState state) {
    if (state instanceof PhpDfaDelegateBasedTypeState &&
        state.coveredBy(myProject, ALWAYS_BOOL, myGlobal)) {
      boolean trueCompatible = state.coveredBy(myProject, NOT_FALSE, myGlobal);
      boolean falseCompatible = state.coveredBy(myProject, PROBABLY_FALSE, myGlobal);
      if (trueCompatible && !falseCompatible) {
        state = new PhpCompositeTypeState(state, STRICT_ALWAYS_TRUE);
      }
      else if (!trueCompatible && falseCompatible) {
        state = new PhpCompositeTypeState(state, ALWAYS_FALSE);
      }
    }

    for (PhpNotNullByPrimitiveTypeChecker checker : PRIMITIVE_TYPE_CHECKERS) {
      PhpCompositeTypeState strictComparison = composeStrictStateFromPrimitiveCheckers(state, checker);
      if (strictComparison != null) {
        state = strictComparison;
      }
    }

    if (state instanceof PhpDfaDelegateBasedTypeState && !(state instanceof PhpAmbiguousCompositeTypeState)) {
      List<PhpDfaBasedTypeState> delegates = ((PhpDfaDelegateBasedTypeState)state).delegates().toList();

      for (PhpDfaBasedTypeState delegate : delegates) {
        for (PhpDfaBasedTypeState secondDelegate : delegates) {
          if (delegate == secondDelegate) continue;
          // A new set is used for each pair; adding a recorded child stops the recursion from
          // descending into it again for this pair.
          HashSet<PhpDfaBasedTypeState> visited = new HashSet<>();

          processAmbiguousDelegatesRecursively(delegate, visited, (parent, child) -> {
            if (secondDelegate != child && secondDelegate.excludedBy(myProject, child, false)) {
              mySkippedStates.putValue(parent, child);
              visited.add(child);
            }
          });
        }
      }
    }
    return state;
  }

  /**
   * Depth-first over the delegate tree, visiting each state once. For an ambiguous composite it
   * first reports each direct child that is not itself ambiguous, paired with that composite, and
   * then descends into all children.
   */
  private static void processAmbiguousDelegatesRecursively(PhpDfaBasedTypeState delegate,
                                                           Collection<PhpDfaBasedTypeState> visited,
                                                           BiConsumer<PhpDfaBasedTypeState, PhpDfaBasedTypeState> consumer) {
    if (!visited.add(delegate)) return;
    if (delegate instanceof PhpAmbiguousCompositeTypeState) {
      ((PhpAmbiguousCompositeTypeState)delegate).delegates()
        .filter(e -> !(e instanceof PhpAmbiguousCompositeTypeState))
        .forEach(d -> consumer.accept(delegate, d));
    }
    if (delegate instanceof PhpDfaDelegateBasedTypeState) {
      ((PhpDfaDelegateBasedTypeState)delegate).delegates()
        .forEach(d -> processAmbiguousDelegatesRecursively(d, visited, consumer));
    }
  }


  /**
   * Applies only if the state as a whole is covered by the checker, e.g. is_string. Each
   * non-negated direct comparison delegate whose operand has a matching type is made strict, and
   * the original state is appended. A composite is returned only if at least one comparison was
   * found, i.e. the array holds more than the appended state.
   */
  private @Nullable PhpCompositeTypeState composeStrictStateFromPrimitiveCheckers(PhpDfaBasedTypeState state,
                                                                                  PhpNotNullByPrimitiveTypeChecker checker) {
    if (state instanceof PhpDfaDelegateBasedTypeState &&
        state.coveredBy(myProject, checker, myGlobal)) {
      PhpDfaBasedTypeState[] strictComparisons = StreamEx.of(((PhpDfaDelegateBasedTypeState)state).delegates())
        .select(PhpPrimitiveTypeCheckByComparison.class)
        .filter(c -> !c.isNegated())
        .filter(c -> isProducingSameTypeContract(checker, c))
        .map(PhpPrimitiveTypeCheckByComparison::createStrict)
        .append(state)
        .toArray(PhpDfaBasedTypeState.EMPTY_ARRAY);

      if (strictComparisons.length > 1) {
        return new PhpCompositeTypeState(strictComparisons);
      }
    }
    return null;
  }

  /**
   * Maps the type of the compared scalar, e.g. string for `$x === 'a'`, to checker names and tests
   * whether this checker's name is among them.
   */
  private boolean isProducingSameTypeContract(PhpNotNullByPrimitiveTypeChecker checker, PhpPrimitiveTypeCheckByComparison c) {
    PhpType comparisonType = c.getComparisonOperand().getTypeFromIdentityCheckOnScalar(myGlobal);
    return PhpTypeConditionDFAnalyzer.getPrimitiveTypeCheckerTypeFromName(comparisonType)
      .contains(checker.getPrimitiveTypeCheckerName());
  }

  /**
   * Order matters. The stop predicate is tested first, so it ends the walk even inside the outer
   * range, and the injected state is registered only when the instruction has an anchor.
   * Inner-range instructions are then skipped. Finally, an instruction that may change a
   * dependency halts the walk as ambiguous.
   */
  @Override
  public boolean processInstruction(PhpInstruction instruction) {
    if (myConditionToStop != null && myConditionToStop.test(instruction)) {
      if (myInjectedState != null && instruction.getAnchor() != null) {
        registerState(instruction, instruction.getAnchor().getTextRange(), myInjectedState);
      }
      return false;
    }
    if (isInnerRangeToSkip(instruction)) {
      return true;
    }
    if (dependenciesMayBeInvalidated(instruction, myStateDependenciesCheckers, myGlobal)) {
      myAmbiguous = true;
      haltTraversal();
      return false;
    }
    return super.processInstruction(instruction);
  }

  /**
   * A call counts if any checker matches it. Any other access counts only if it is not a local
   * read, a checker matches, and the access modifies the value. Reads by reference are not local
   * reads, so they are still examined. Other instructions never count.
   */
  public static boolean dependenciesMayBeInvalidated(PhpInstruction instruction,
                                                     Collection<Function<PhpInstruction, Boolean>> checkers, boolean global) {
    if (instruction instanceof PhpCallInstruction) {
      return ContainerUtil.exists(checkers, d -> d.apply(instruction));
    }
    else if (instruction instanceof PhpAccessInstruction &&
             !isLocalRead(((PhpAccessInstruction)instruction).getAccess())) {
      return ContainerUtil.exists(checkers, d -> d.apply(instruction)) &&
             PhpConditionAlreadyCheckedInspection
               .isModifyingAccess(((PhpAccessInstruction)instruction).getAccess(), global);
    }
    return false;
  }

  private static boolean isLocalRead(PhpAccessInstruction.Access access) {
    return !(access instanceof PhpAccessInstruction.ReadOrReadRefAccess) && access.isRead();
  }

  /**
   * `unset($x)` registers a not-set state under its anchor's range; any other access makes the
   * state unknown.
   */
  protected void registerUnsetOrUnknownState(PhpAccessInstruction instruction, CharSequence variableName) {
    if (instruction.getAccess().isUnset()) {
      PsiElement anchor = instruction.getAnchor();
      registerState(instruction, anchor.getTextRange(),
                    new PhpVariableDfaStateWithInstruction<>(variableName,
                                                             PhpDfaBaseStateConditionDFAnalyzer.NOT_ISSET, instruction));
    }
    else {
      setUnknownState(instruction, variableName);
    }
  }

  /**
   * Unknown states are rejected by registerStateFromPreviousInstruction, so they never reach a
   * parent processor.
   */
  protected void setUnknownState(PhpInstruction instruction, CharSequence variableName) {
    setState(new PhpVariableDfaStateWithInstruction<>(variableName, PhpDfaBasedTypeState.UNKNOWN, instruction));
  }

  public abstract boolean sameElement(@Nullable PsiElement element);

  /**
   * When the base class cannot register a condition's state, a nested processor for that range is
   * queued, inheriting the stop predicate and the injected state. Any failed registration may also
   * queue a pass for a compared variable.
   */
  @Override
  protected boolean registerState(PhpInstruction instruction,
                                  TextRange outerRange,
                                  @NotNull PhpVariableDfaState<PhpDfaBasedTypeState> state) {
    boolean result = super.registerState(instruction, outerRange, state);
    if (!result) {
      if (instruction instanceof PhpConditionInstruction) {
        PhpPreviousDfaAnalyzerProcessor processor = createProcessor(outerRange);
        if (myConditionToStop != null) {
          processor.myConditionToStop = myConditionToStop;
        }

        if (myInjectedState != null) {
          processor.myInjectedState = myInjectedState;
        }
        registerProcessorToRestartPassForPreviousStates(instruction, processor);
      }
      registerStateFromVariableComparisons(instruction, outerRange, state.getState());
    }
    return result;
  }

  /**
   * For a non-negated comparison with another variable, e.g. `$a === $b`, finds the child of the
   * last analyzed instruction's anchor that describes that other argument and queues a processor
   * for it, starting from the current state. Nothing happens when not restartable, or when there
   * is no info or no matching child.
   */
  private void registerStateFromVariableComparisons(PhpInstruction instruction, TextRange outerRange, PhpDfaBasedTypeState dfaState) {
    if (!myRestartable) return;
    PhpStateArgumentInfo info = getInfoFromVariableComparisons(dfaState);
    if (info == null) return;
    @Nullable PsiElement variable = ContainerUtil.find(
      PsiTreeUtil.findChildrenOfType(myLastDfaInstruction.getAnchor(), PhpPsiElement.class), v -> sameInfo(info, v));
    if (variable == null) return;
    final PhpPreviousDfaAnalyzerProcessor analyzer =
      PhpConditionAlreadyCheckedInspection.createAnalyzer(myProject,
                                                          info.getArgumentName(),
                                                          myStopOnNegations,
                                                          outerRange,
                                                          variable, myCurrentState,
                                                          info instanceof PhpStateArgumentInfo.PhpFunctionStateArgumentInfo ? info : null,
                                                          myGlobal);
    if (analyzer != null) {
      registerProcessorToRestartPassForPreviousStates(instruction, analyzer);
    }
  }

  /**
   * Only instructions numbered at or before the current state's instruction are queued; later ones
   * are dropped.
   */
  private void registerProcessorToRestartPassForPreviousStates(PhpInstruction instruction,
                                                               PhpPreviousDfaAnalyzerProcessor processor) {
    if (!myRestartable) return;
    if (instruction.num() <= myCurrentState.getInstruction().num()) {
      myPreviousStatesProcessors.putValue(instruction, processor);
    }
  }

  /**
   * Only non-negated strict or loose variable checks supply argument info here; strict is tested
   * first.
   */
  private static @Nullable PhpStateArgumentInfo getInfoFromVariableComparisons(PhpDfaBasedTypeState dfaState) {
    if (dfaState instanceof PhpVariableBasedTypeState &&
        !((PhpVariableBasedTypeState)dfaState).isNegated()) {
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
   * Elements match when argument info can be built for them and its argument name equals the given
   * one.
   */
  private boolean sameInfo(PhpStateArgumentInfo info, PsiElement v) {
    PhpStateArgumentInfo curInfo = PhpStateArgumentInfo.tryCreateInfo(v, myGlobal);
    return curInfo != null && curInfo.getArgumentName().equals(info.getArgumentName());
  }

  /**
   * Accepts a known state for the same variable whose instruction comes strictly before the given
   * one. It composes that state with the states stored under outerRange, stores the result, and
   * returns whether anything was stored.
   */
  protected boolean registerStateFromPreviousInstruction(PhpInstruction instruction,
                                                         TextRange outerRange,
                                                         PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> s) {
    if (s != null && !isUnknown(s) && sameVariableName(s.getVariableName())) {
      PhpInstruction prevInstruction = s.getInstruction();
      if (prevInstruction != null && prevInstruction.num() < instruction.num()) {
        put(outerRange, composeStates(outerRange, s));
        return true;
      }
    }
    return false;
  }

  /**
   * Each stored state for the same variable becomes a composite with s, and other variables'
   * states are copied unchanged. An empty range yields just s; when only other variables' states
   * are present, s is not added. The stored list is copied before iterating.
   */
  protected @NotNull List<PhpVariableDfaState<PhpDfaBasedTypeState>> composeStates(TextRange outerRange,
                                                                                   PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> s) {
    List<PhpVariableDfaState<PhpDfaBasedTypeState>> composed = new ArrayList<>();
    for (var dfaState : new ArrayList<>(myProcessedRanges.get(outerRange))) {
      if (sameVariableName(dfaState.getVariableName())) {
        composed.add(new PhpVariableDfaState<>(dfaState.getVariableName(),
                                               new PhpCompositeTypeState(dfaState.getState(),
                                                                         s.getState())));
      }
      else {
        composed.add(dfaState);
      }
    }
    List<PhpVariableDfaState<PhpDfaBasedTypeState>> list = composed.isEmpty() ? Collections.singletonList(s) : composed;
    return list;
  }

  /**
   * Returns null beyond DEPTH_LIMIT. Otherwise it gives the nested processor this processor's
   * processed and already-checked ranges, so that processor halts on overlapping conditions, plus
   * the stop predicate and depth+1. It then walks the predecessors of instruction and returns the
   * nested state. Example: at depth 250 the nested processor gets 251, and its own nested requests
   * return null.
   */
  protected @Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getStateFromPreviousInstruction(PhpInstruction instruction,
                                                                                                               PhpPreviousDfaAnalyzerProcessor processor) {
    if (myDepth > DEPTH_LIMIT) return null;
    processor.addAlreadyCheckedRanges(myProcessedRanges.keySet());
    processor.addAlreadyCheckedRanges(myAlreadyCheckedRanges);

    if (myConditionToStop != null) {
      processor.setConditionToStop(myConditionToStop);
    }

    processor.myDepth = myDepth + 1;
    PhpControlFlowUtil.processPredecessors(instruction, false, processor);
    return processor.getState();
  }

  protected abstract PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange range);

  public static final int DEPTH_LIMIT = 250;

  /**
   * Ranges are added to both the set and the index so the two stay in step.
   */
  private void addAlreadyCheckedRanges(@NotNull Collection<? extends TextRange> ranges) {
    myAlreadyCheckedRanges.addAll(ranges);
    for (TextRange range : ranges) {
      myAlreadyCheckedRangesIndex.add(range);
    }
  }

  /**
   * Smallest start offset among the ranges, or Integer.MAX_VALUE for an empty collection.
   */
  private static int findMinStartOffset(@NotNull Collection<TextRange> ranges) {
    return ranges.stream().mapToInt(TextRange::getStartOffset).min().orElse(Integer.MAX_VALUE);
  }

  /**
   * Records the original instruction, not the revisited one, as the reference point for getState's
   * write check.
   */
  @Override
  public void handleSelfInstructionRecurringProcess(@NotNull PhpInstruction originalInstruction,
                                                    @NotNull PhpInstruction recurrentlyProcessedInstruction) {
    myRecurrentlyProcessedInstruction = originalInstruction;
  }

  /**
   * Returns the live map filled by composeStrictState, so it is complete only after that method
   * has run.
   */
  public MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> getSkippedStates() {
    return mySkippedStates;
  }
}
