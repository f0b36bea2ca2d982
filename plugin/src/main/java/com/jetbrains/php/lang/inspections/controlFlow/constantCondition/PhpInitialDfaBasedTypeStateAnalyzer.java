package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the state a single condition gives for its outcome, e.g. NOT_NULL for `$x !== null` taken
 * as true; the already-checked inspection starts from it and then looks for the same state among
 * earlier conditions. Subclasses pick what the state is kept for (a variable, a field, an array
 * element, a call, a cast); without an anchor or a variable name any such element counts.
 */
public abstract class PhpInitialDfaBasedTypeStateAnalyzer<S extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> {
  protected final boolean myReverseBinaryExpression;
  protected boolean myGlobal = true;
  protected @Nullable PsiElement myAnchor;
  protected @Nullable CharSequence myVariableName;
  private @Nullable PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> myState;

  protected PhpInitialDfaBasedTypeStateAnalyzer(boolean reverseBinaryExpression) {
    myReverseBinaryExpression = reverseBinaryExpression;
  }

  public void setNonGlobal() {
    myGlobal = false;
  }

  /**
   * Takes the state the condition gives for the result; false when one was found, to stop a walk.
   */
  public boolean processCondition(PhpInstruction instruction, @Nullable PsiElement condition, boolean result) {
    if (condition == null) {
      return true;
    }
    PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> state = analyze(createAnalyzer(false), condition, result);
    if (state == null || state.getState().is(PhpDfaBasedTypeState.UNKNOWN) || !sameVariableName(state.getVariableName())) {
      return true;
    }
    PhpStateArgumentInfo info = state instanceof PhpVariableDfaStateWithInfo ? ((PhpVariableDfaStateWithInfo)state).getInfo() : null;
    myState = new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(state.getVariableName(), state.getState(), instruction, info);
    return false;
  }

  /**
   * The analyzers made here are condition analyzers of the DFA states, which take any condition.
   */
  private @Nullable PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> analyze(
    @NotNull PhpConditionDFAnalyzer<? extends S> analyzer, @NotNull PsiElement condition, boolean result) {
    return analyzer instanceof PhpDfaBaseStateConditionDFAnalyzer
           ? ((PhpDfaBaseStateConditionDFAnalyzer)analyzer).performDFA(condition, result)
           : getEmpty();
  }

  public @Nullable PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getState() {
    return myState;
  }

  protected boolean sameVariableName(CharSequence name) {
    return myVariableName == null || PhpLangUtil.equalsVariableNames(name, myVariableName);
  }

  protected @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> getEmpty() {
    return PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState.EMPTY;
  }

  protected abstract @NotNull PhpConditionDFAnalyzer<? extends S> createAnalyzer(boolean stopOnNegations);
}
