/*
 * Supplies the starting type-state analyzer for a condition anchored on a function call, where the
 * call's argument plays the role a variable plays elsewhere. createAnalyzer builds the nested
 * condition analyzer, which only handles function references whose argument info yields the same
 * argument name as the anchor's. It wraps each state it creates in a PhpFunctionDfaState that
 * carries that argument info. The nested analyzer and sameElements are also used by
 * PhpPreviousFunctionDfaAnalyzerProcessor when it walks backwards from the same kind of anchor.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpVariableDfaStateWithInfo;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import org.jetbrains.annotations.NotNull;

public class PhpDfaBasedFunctionAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer {
  public PhpDfaBasedFunctionAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  @NotNull
  @Override
  protected PhpConditionDFAnalyzer<? extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> createAnalyzer(boolean stopOnNegations) {
    // tryCast gives null when the inherited anchor is not a FunctionReference, so the nested
    // analyzer may receive a null reference.
    return new PhpFunctionDfaBaseStateConditionDFAnalyzer(ObjectUtils.tryCast(myAnchor, FunctionReference.class), stopOnNegations,
                                                          myReverseBinaryExpression, myGlobal);
  }

  @NotNull
  @Override
  protected PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> getEmpty() {
    return PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState.EMPTY;
  }

  public static final class PhpFunctionDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    private final FunctionReference myFunctionReference;

    public PhpFunctionDfaBaseStateConditionDFAnalyzer(FunctionReference functionReference,
                                                      boolean stopOnNegations,
                                                      boolean reverseBinaryExpression,
                                                      boolean global) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myFunctionReference = functionReference;
    }

    @NotNull
    @Override
    public PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState createState(PsiElement targetElement, PhpDfaBasedTypeState state) {
      // When no argument info can be built for the target, the incoming state is dropped and an
      // UNKNOWN state with an empty name is returned. This way a call the analyzer cannot describe
      // contributes no type fact.
      PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(targetElement, myGlobal);

      return info != null ? new PhpFunctionDfaState(info.getArgumentName(), state, info)
                          : new PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState("", PhpDfaBasedTypeState.UNKNOWN);
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      return sameElements(myFunctionReference, elementToProcess, myGlobal);
    }
  }

  /**
   * An element matches only if it is a FunctionReference that yields argument info. If the
   * reference's own info is null, any such element matches. Otherwise the two argument names must
   * be equal, so a call on "$x" matches an anchor on "$x" but not one on "$y".
   */
  private static boolean sameElements(FunctionReference myReference,
                                      PsiElement elementToProcess,
                                      boolean global) {
    if (elementToProcess instanceof FunctionReference) {
      PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(elementToProcess, global);
      PhpStateArgumentInfo myInfo = PhpStateArgumentInfo.tryCreateInfo(myReference, global);
      return info != null && (myInfo == null || info.getArgumentName().equals(myInfo.getArgumentName()));
    }
    return false;
  }

  /**
   * Variable state named after the call's argument, which also exposes the argument info it was
   * built from through getInfo.
   */
  public static class PhpFunctionDfaState extends PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState implements PhpVariableDfaStateWithInfo {
    private final PhpStateArgumentInfo myInfo;

    public PhpFunctionDfaState(CharSequence variableName, PhpDfaBasedTypeState state, PhpStateArgumentInfo info) {
      super(variableName, state);
      myInfo = info;
    }

    @Override
    public PhpStateArgumentInfo getInfo() {
      return myInfo;
    }
  }
}
