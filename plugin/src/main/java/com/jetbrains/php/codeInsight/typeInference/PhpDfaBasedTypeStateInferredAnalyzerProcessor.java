/*
 * Walks a scope's control-flow instructions to find what is known about one variable's nullness or
 * falseness, and narrows a PhpType with it. Writes, reference writes and unsets of the variable or
 * its array elements set a state outright and return false. Each condition instruction is run
 * through a condition analyzer limited to the variable, and any fact it yields is stored under the
 * condition's text range. getState, and apply through it, join the outright state with the stored
 * range states, combining differing facts into an ambiguous composite. Both give nothing once the
 * scope's entry point has been processed.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Infers the DFA-based state of a variable while processing the instructions of a scope.
 */
public class PhpDfaBasedTypeStateInferredAnalyzerProcessor extends PhpDfaBasedAnalyzerProcessor {
  /**
   * The states set outright (by writes), merged; the states found by conditions are kept per
   * condition range in myProcessedRanges, and getState joins both.
   */
  @Nullable
  protected PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> myDfaBasedTypeState = null;
  /**
   * Null matches every variable name, both here and in the condition analyzer.
   */
  @Nullable
  protected final CharSequence myVariableName;
  /** The element the state is kept for (a variable, field or array access); null for any. */
  @Nullable
  protected final PsiElement myAnchor;
  /**
   * Keyed by the text range of each condition analyzed; a key with no values still marks that
   * range as seen.
   */
  protected final MultiMap<TextRange, PhpVariableDfaState<PhpDfaBasedTypeState>> myProcessedRanges = MultiMap.create();
  /**
   * Set once the scope's entry point is processed; getState then gives null.
   */
  protected boolean myAmbiguous;
  protected boolean myGlobal;
  /** The instruction of the last condition analyzed; states stored without one take it. */
  protected PhpInstruction myLastDfaInstruction;

  public PhpDfaBasedTypeStateInferredAnalyzerProcessor(@Nullable CharSequence name, @Nullable PsiElement variable, boolean global) {
    myVariableName = name;
    myAnchor = variable;
    myGlobal = global;
  }

  /**
   * Condition instructions listed as ambiguous by any instruction processed so far; they are
   * skipped instead of analyzed.
   */
  protected final Collection<PhpInstruction> myAmbiguousConditionPredecessors = new HashSet<>();

  @Override
  public boolean processInstruction(PhpInstruction instruction) {
    // Collected before super runs, so a condition listed by this same instruction is already in
    // the set if super dispatches to processConditionInstruction.
    myAmbiguousConditionPredecessors.addAll(((PhpInstructionImpl)instruction).getAmbiguousConditionsInstructions());

    return super.processInstruction(instruction);
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    super.processConditionInstruction(instruction);

    PsiElement condition = instruction.getCondition();
    if (!myAmbiguousConditionPredecessors.contains(instruction)) {
      return processCondition(instruction, condition, instruction.getResult());
    }

    return true;
  }

  public boolean processCondition(PhpInstruction instruction, PsiElement condition, boolean result) {
    // A null condition, or one that is the tracked element itself, yields no fact.
    if (condition == null || (myAnchor != null && condition == myAnchor)) {
      return true;
    }

    TextRange outerRange = condition.getTextRange();
    // An intersecting range means this condition, or one nested in or around it, was seen before.
    // Only a revisit of the exact same range, with some state already found, sets UNKNOWN. For
    // example, with NOT_NULL stored for [10, 22), a second visit of [10, 22) sets UNKNOWN
    // outright, and computeState then yields a composite of UNKNOWN and NOT_NULL.
    if (ContainerUtil.exists(myProcessedRanges.keySet(), outerRange::intersects)) {
      PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = computeState();
      if (state != null && myProcessedRanges.containsKey(outerRange)) {
        setState(new PhpVariableDfaStateWithInstruction<>(state.getVariableName(), PhpDfaBasedTypeState.UNKNOWN, instruction));
      }
      return true;
    }

    // The range is kept even when the condition tells nothing.
    myProcessedRanges.getModifiable(outerRange);
    // result is the condition's outcome on this path and is passed to the analyzer with the
    // condition.
    PhpVariableDfaState<PhpDfaBasedTypeState> state = createAnalyzer().performDFA(condition, result);
    // A stored fact makes this return false; no fact returns true.
    return !registerState(instruction, outerRange, state);
  }

  @NotNull
  public PhpDfaBaseStateConditionDFAnalyzer createAnalyzer() {
    return createAnalyzer(false);
  }

  @NotNull
  protected PhpDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // The flag is only passed through to the base analyzer; the public overload always passes
    // false.
    return new PhpVariableDfaBaseStateConditionDFAnalyzer(myVariableName, myGlobal, stopOnNegations);
  }

  /**
   * Keeps the state a condition gave under the condition's range; false when it tells nothing or
   * is about another variable, so the walk goes on.
   */
  protected boolean registerState(PhpInstruction instruction, TextRange outerRange, @NotNull PhpVariableDfaState<PhpDfaBasedTypeState> state) {
    // Recorded even when the state is rejected, so merge can later use it for states that carry no
    // instruction.
    myLastDfaInstruction = instruction;
    if (isUnknown(state) || !sameVariableName(state.getVariableName())) {
      return false;
    }
    // Plain states are wrapped with this instruction, so every stored state carries one.
    myProcessedRanges.putValue(outerRange, state instanceof PhpVariableDfaStateWithInstruction ? state
      : new PhpVariableDfaStateWithInstruction<>(state.getVariableName(), state.getState(), instruction));
    return true;
  }

  /**
   * Sets the state outright, e.g. UNKNOWN after a write; on other paths other states may be found.
   */
  protected void setState(@NotNull PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state) {
    myDfaBasedTypeState = merge(myDfaBasedTypeState, state);
  }

  protected static boolean isUnknown(@NotNull PhpVariableDfaState<PhpDfaBasedTypeState> state) {
    return state.getState().is(PhpDfaBasedTypeState.UNKNOWN);
  }

  /**
   * Two different facts from separate paths are combined into an ambiguous composite rather than
   * one overwriting the other, e.g. NULL then NOT_NULL becomes AMBIGUOUS(NULL, NOT_NULL).
   */
  @NotNull
  private PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> merge(@Nullable PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> current,
                                                                         @NotNull PhpVariableDfaState<PhpDfaBasedTypeState> state) {
    // A state without its own instruction takes the last analyzed condition's instruction. Only
    // instruction-carrying states contribute argument info.
    PhpInstruction instruction = state instanceof PhpVariableDfaStateWithInstruction
                                 ? ((PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>)state).getInstruction()
                                 : myLastDfaInstruction;
    PhpStateArgumentInfo info = state instanceof PhpVariableDfaStateWithInstruction
                                ? ((PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>)state).getInfo()
                                : null;
    // When there is no current state, or the states are equal, the new state stands alone,
    // replacing the current state's instruction and info. Differing states nest, so a third
    // distinct state C after A and B gives a composite of (A, B) and C.
    if (current != null && !state.getState().is(current.getState())) {
      return new PhpVariableDfaStateWithInstruction<>(state.getVariableName(),
                                                      new PhpAmbiguousCompositeTypeState(current.getState(), state.getState()),
                                                      instruction, info);
    }
    return new PhpVariableDfaStateWithInstruction<>(state.getVariableName(), state.getState(), instruction, info);
  }

  protected boolean sameVariableName(CharSequence name) {
    return myVariableName == null || PhpLangUtil.equalsVariableNames(name, myVariableName);
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    super.processAccessVariableInstruction(instruction);

    if (sameVariableName(instruction.getVariableName())) {
      PhpAccessInstruction.Access access = instruction.getAccess();
      // Reference writes and unsets make the value unknown, with no type inference.
      if (access.isWriteRef() || access.isUnset()) {
        setState(new PhpVariableDfaStateWithInstruction<>(instruction.getVariableName(), PhpDfaBasedTypeState.UNKNOWN, instruction));
        return false;
      }
      else if (access.isWrite()) {
        PhpType type = inferTypeWithoutNullability(instruction);
        // NOT_NULL is set only for a fully resolved, non-nullable type. For example, int has size
        // 1 and keeps size 1 after filterUnknown, so it qualifies. A two-entry type where
        // filterUnknown drops one (1 ≠ 2), a nullable type or an empty type gives UNKNOWN.
        if (!type.isEmpty() && type.filterUnknown().size() == type.size() && !type.isNullable()) {
          setState(new PhpVariableDfaStateWithInstruction<>(instruction.getVariableName(), PhpDfaBasedTypeState.NOT_NULL, instruction));
        }
        else {
          setState(new PhpVariableDfaStateWithInstruction<>(instruction.getVariableName(), PhpDfaBasedTypeState.UNKNOWN, instruction));
        }

        // Returns false, as processCondition does after storing a fact.
        return false;
      }
    }

    return super.processAccessVariableInstruction(instruction);
  }

  @NotNull
  private static PhpType inferTypeWithoutNullability(PhpAccessVariableInstruction instruction) {
    // Types the write's anchor without resolving variables: any variable inside contributes EMPTY.
    return PhpTypeInfo.getTypeFromAST(instruction.getAnchor(), new PhpTypeAnalyserVisitor() {
      @NotNull
      @Override
      public PhpType inferVariableType(Variable variable,
                                       CharSequence variableName,
                                       PhpInstruction variableInstruction,
                                       PhpScopeHolder scopeHolder) {
        return PhpType.EMPTY;
      }

      @Override
      public boolean shouldStop() {
        return true;
      }
    });
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    super.processArrayAccessInstruction(instruction);

    final CharSequence name = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);
    final PhpAccessInstruction.Access access = instruction.getAccess();

    // && binds before ||. A write or reference write matches on the base variable name, and an
    // unset matches on the instruction's own variable name. Either way the base variable becomes
    // UNKNOWN.
    if (sameVariableName(name) && (access.isWrite() || access.isWriteRef()) ||
        sameVariableName(instruction.getVariableName()) && access.isUnset()) {
      setState(new PhpVariableDfaStateWithInstruction<>(name, PhpDfaBasedTypeState.UNKNOWN, instruction));
      return false;
    }
    return super.processArrayAccessInstruction(instruction);
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    super.processEntryPointInstruction(instruction);

    // From here on, getState gives null and apply returns its input unchanged.
    myAmbiguous = true;
    return super.processEntryPointInstruction(instruction);
  }

  public PhpType apply(PhpType type) {
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = getState();
    return state != null ? state.getState().applyType(type) : type;
  }

  public static boolean isNotNullByPrimitiveTypeCheckers(@NotNull final FunctionReference condition) {
    // Names are matched case-insensitively, as PHP function names are. Any name that
    // getTypeFromPrimitiveTypeChecker maps to a type also counts.
    return StringUtil.equalsIgnoreCase(condition.getName(), "is_object") ||
           StringUtil.equalsIgnoreCase(condition.getName(), "is_countable") ||
           StringUtil.equalsIgnoreCase(condition.getName(), "is_iterable") ||
           PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(condition.getName()) != null;
  }

  /**
   * Limits condition analysis to Variable elements with the tracked name, or to any Variable when
   * the name is null.
   */
  private static final class PhpVariableDfaBaseStateConditionDFAnalyzer extends PhpDfaBaseStateConditionDFAnalyzer {
    @Nullable
    private final CharSequence myVariableName;

    private PhpVariableDfaBaseStateConditionDFAnalyzer(@Nullable CharSequence variableName, boolean global, boolean stopOnNegations) {
      super(global, stopOnNegations);
      myVariableName = variableName;
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      return elementToProcess instanceof Variable &&
             (myVariableName == null || PhpLangUtil.equalsVariableNames(((Variable)elementToProcess).getName(), myVariableName));
    }
  }

  @Nullable
  public PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getState() {
    return myAmbiguous ? null : computeState();
  }

  /**
   * Joins the states set outright with those kept for each condition range that are about this
   * variable.
   */
  @Nullable
  private PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> computeState() {
    // Starts from the outright state and merges each matching range state in the multimap's
    // iteration order. For example, with no outright state and NOT_NULL stored under two ranges,
    // the result is NOT_NULL carrying the later range's instruction.
    PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> result = myDfaBasedTypeState;
    for (Map.Entry<TextRange, Collection<PhpVariableDfaState<PhpDfaBasedTypeState>>> entry : myProcessedRanges.entrySet()) {
      for (PhpVariableDfaState<PhpDfaBasedTypeState> state : entry.getValue()) {
        // UNKNOWN entries are skipped here too, so they never widen the result into a composite.
        if (!isUnknown(state) && sameVariableName(state.getVariableName())) {
          result = merge(result, state);
        }
      }
    }
    return result;
  }
}
