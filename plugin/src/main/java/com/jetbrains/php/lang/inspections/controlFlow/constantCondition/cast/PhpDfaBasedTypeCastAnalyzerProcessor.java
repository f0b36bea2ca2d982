/*
 * Supplies the starting state for a type cast expression such as (int)$x found in a condition, by
 * creating a condition analyzer bound to that cast. The analyzer processes only unary expressions
 * whose argument info names the same argument as the bound cast. It builds PhpTypeCastDfaState
 * values that carry that info forward so later steps can read it through getInfo. sameElements
 * holds the matching rule shared with the analyzer.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.cast;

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
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import org.jetbrains.annotations.NotNull;

/**
 * Analyze typecast expression to determine type state
 *
 */
public class PhpDfaBasedTypeCastAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer {
  public PhpDfaBasedTypeCastAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  @NotNull
  @Override
  protected PhpConditionDFAnalyzer<? extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> createAnalyzer(boolean stopOnNegations) {
    // tryCast yields null when the anchor is not a UnaryExpression, and the analyzer is then
    // created with no bound cast.
    return new PhpTypeCastDfaBaseStateConditionDFAnalyzer(ObjectUtils.tryCast(myAnchor, UnaryExpression.class), stopOnNegations,
                                                          myReverseBinaryExpression, myGlobal);
  }

  public static final class PhpTypeCastDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    private final UnaryExpression myTypeCast;

    public PhpTypeCastDfaBaseStateConditionDFAnalyzer(UnaryExpression typeCast, boolean stopOnNegations, boolean reverseBinaryExpression,
                                                      boolean global) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myTypeCast = typeCast;
    }

    @NotNull
    @Override
    public PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState state) {
      // When no argument info can be derived, the given state is dropped and an UNKNOWN state with
      // an empty name is returned instead.
      PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, myGlobal);
      return info != null ? new PhpTypeCastDfaState(info.getArgumentName(), state, info)
                          : new PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState("", PhpDfaBasedTypeState.UNKNOWN);
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      // Decides which condition elements contribute states, using the shared rule in sameElements.
      return sameElements(myTypeCast, elementToProcess, myGlobal);
    }
  }

  /**
   * Both sides are read through PhpStateArgumentInfo: a candidate without info never matches, any
   * candidate with info matches when the reference yields no info, and otherwise the argument
   * names must be equal.
   */
  public static boolean sameElements(UnaryExpression myReference, PsiElement elementToProcess, boolean global) {
    if (elementToProcess instanceof UnaryExpression) {
      PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(elementToProcess, global);
      PhpStateArgumentInfo myInfo = PhpStateArgumentInfo.tryCreateInfo(myReference, global);
      return info != null &&
             (myInfo == null || info.getArgumentName().equals(myInfo.getArgumentName()));
    }
    return false;
  }

  public static class PhpTypeCastDfaState extends PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState implements
                                                                                                         PhpVariableDfaStateWithInfo {
    /**
     * Keeps the argument info from which the state's name was taken.
     */
    public final PhpStateArgumentInfo myInfo;

    public PhpTypeCastDfaState(CharSequence variableName, PhpDfaBasedTypeState state, PhpStateArgumentInfo info) {
      super(variableName, state);
      this.myInfo = info;
    }

    @Override
    public PhpStateArgumentInfo getInfo() {
      return myInfo;
    }
  }
}
