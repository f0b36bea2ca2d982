package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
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

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Infers the DFA-based state of a variable while processing the instructions of a scope.
 */
public class PhpDfaBasedTypeStateInferredAnalyzerProcessor extends PhpInstructionProcessor {
  @Nullable
  protected PhpVariableDfaStateWithInstruction myDfaBasedTypeState = null;
  @Nullable
  private final CharSequence myVariableName;
  @Nullable
  private final Variable myVariable;
  private final Collection<TextRange> myProcessedRanges = new HashSet<>();
  private boolean myAmbiguous;
  private final boolean myGlobal;

  public PhpDfaBasedTypeStateInferredAnalyzerProcessor(@Nullable CharSequence name, @Nullable Variable variable, boolean global) {
    myVariableName = name;
    myVariable = variable;
    myGlobal = global;
  }

  protected final Collection<PhpInstruction> myAmbiguousConditionPredecessors = new HashSet<>();

  @Override
  public boolean processInstruction(PhpInstruction instruction) {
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

  public boolean processCondition(PhpConditionInstruction instruction, PsiElement condition, boolean result) {
    // A condition that is the tracked variable itself is skipped here, so a bare truthiness test
    // on it does not change the state.
    if (condition == null || (myVariable != null && condition == myVariable)) {
      return true;
    }

    TextRange outerRange = condition.getTextRange();
    // A condition overlapping one already seen is not analyzed again; hitting exactly the same
    // range a second time means the condition is revisited, and the state collapses to UNKNOWN.
    if (myProcessedRanges.stream().anyMatch(outerRange::intersects)) {
      if (myDfaBasedTypeState != null && myProcessedRanges.stream().anyMatch(outerRange::equals)) {
        myDfaBasedTypeState = new PhpVariableDfaStateWithInstruction(myDfaBasedTypeState.getVariableName(), PhpDfaBasedTypeState.UNKNOWN,
                                                                     instruction);
      }
      return true;
    }

    myProcessedRanges.add(outerRange);

    final PhpDfaBaseStateConditionDFAnalyzer analyzer = new PhpVariableDfaBaseStateConditionDFAnalyzer(myVariableName, myGlobal);
    PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState state = analyzer.performDFA(condition, result);
    // Conditions telling nothing, or about another variable, leave the state alone and let
    // traversal continue.
    if (state.getState().is(PhpDfaBasedTypeState.UNKNOWN) || !sameVariableName(state.getVariableName())) {
      return true;
    }

    // Two different facts from separate conditions are combined into an ambiguous composite rather
    // than one overwriting the other, e.g. NULL then NOT_NULL becomes AMBIGUOUS(NULL, NOT_NULL).
    if (myDfaBasedTypeState != null && !state.getState().is(myDfaBasedTypeState.getState())) {
      myDfaBasedTypeState = new PhpVariableDfaStateWithInstruction(state.getVariableName(),
                                                                   new PhpAmbiguousCompositeTypeState(myDfaBasedTypeState.getState(),
                                                                                                      state.getState()), instruction);
    }
    else {
      myDfaBasedTypeState = new PhpVariableDfaStateWithInstruction(state.getVariableName(), state.getState(), instruction);
    }

    // Returning false stops traversal along this path once a fact about the variable is found.
    return false;
  }

  protected boolean sameVariableName(CharSequence name) {
    return myVariableName == null || PhpLangUtil.equalsVariableNames(name, myVariableName);
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    super.processAccessVariableInstruction(instruction);

    if (sameVariableName(instruction.getVariableName())) {
      PhpAccessInstruction.Access access = instruction.getAccess();
      // A reference write or unset makes the value untrackable, so the state is reset to UNKNOWN
      // and traversal stops.
      if (access.isWriteRef() || access.isUnset()) {
        myDfaBasedTypeState = new PhpVariableDfaStateWithInstruction(instruction.getVariableName(), PhpDfaBasedTypeState.UNKNOWN, instruction);
        return false;
      }
      else if (access.isWrite()) {
        PhpType type = inferTypeWithoutNullability(instruction);
        // NOT_NULL only when the assigned type is non-empty, has no unknown parts and is not
        // nullable; e.g. assigning a literal string gives NOT_NULL.
        if (!type.isEmpty() && type.filterUnknown().size() == type.size() && !type.isNullable()) {
          myDfaBasedTypeState = new PhpVariableDfaStateWithInstruction(instruction.getVariableName(), PhpDfaBasedTypeState.NOT_NULL, instruction);
        }
        else {
          myDfaBasedTypeState = new PhpVariableDfaStateWithInstruction(instruction.getVariableName(), PhpDfaBasedTypeState.UNKNOWN, instruction);
        }

        return false;
      }
    }

    return super.processAccessVariableInstruction(instruction);
  }

  @NotNull
  private static PhpType inferTypeWithoutNullability(PhpAccessVariableInstruction instruction) {
    // The visitor returns an empty type for variables and stops immediately, so the assigned type
    // comes from the expression alone without recursive variable inference.
    return PhpTypeInfo.getTypeFromAST(instruction.getAnchor(), new PhpTypeAnalyserVisitor() {
      @NotNull
      @Override
      protected PhpType inferVariableType(Variable variable,
                                          CharSequence variableName,
                                          PhpAccessVariableInstruction variableInstruction,
                                          PhpScopeHolder scopeHolder) {
        PhpType type = PhpType.EMPTY;
        return type;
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

    // A write through an array element makes the base variable UNKNOWN; an unset is matched
    // against the instruction's own variable name instead.
    if (sameVariableName(name) && (access.isWrite() || access.isWriteRef()) ||
        sameVariableName(instruction.getVariableName()) && access.isUnset()) {
      myDfaBasedTypeState = new PhpVariableDfaStateWithInstruction(name, PhpDfaBasedTypeState.UNKNOWN, instruction);
      return false;
    }
    return super.processArrayAccessInstruction(instruction);
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    super.processEntryPointInstruction(instruction);

    // Reaching the scope entry means some path had no deciding instruction, so getState reports
    // nothing.
    myAmbiguous = true;
    return super.processEntryPointInstruction(instruction);
  }

  public PhpType apply(PhpType type) {
    PhpVariableDfaStateWithInstruction state = getState();
    return state != null ? state.getState().applyType(type) : type;
  }

  public static boolean isNotNullByPrimitiveTypeCheckers(@NotNull final FunctionReference condition) {
    // Name checks are case-insensitive, matching PHP function name rules.
    return StringUtil.equalsIgnoreCase(condition.getName(), "is_object") ||
           StringUtil.equalsIgnoreCase(condition.getName(), "is_countable") ||
           StringUtil.equalsIgnoreCase(condition.getName(), "is_iterable") ||
           PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(condition.getName()) != null;
  }

  public static class PhpVariableDfaStateWithInstruction extends PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState {
    private final PhpInstruction myInstruction;

    public PhpVariableDfaStateWithInstruction(CharSequence variableName, PhpDfaBasedTypeState state, PhpInstruction instruction) {
      super(variableName, state);
      myInstruction = instruction;
    }

    public PhpInstruction getInstruction() {
      return myInstruction;
    }
  }

  private static final class PhpVariableDfaBaseStateConditionDFAnalyzer extends PhpDfaBaseStateConditionDFAnalyzer {
    @Nullable
    private final CharSequence myVariableName;

    private PhpVariableDfaBaseStateConditionDFAnalyzer(@Nullable CharSequence variableName, boolean global) {
      super(global, false);
      myVariableName = variableName;
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      return elementToProcess instanceof Variable &&
             (myVariableName == null || PhpLangUtil.equalsVariableNames(((Variable)elementToProcess).getName(), myVariableName));
    }
  }

  @Nullable
  public PhpVariableDfaStateWithInstruction getState() {
    // Null whenever the entry point was reached, even if a state was recorded on another path.
    return myAmbiguous ? null : myDfaBasedTypeState;
  }
}
