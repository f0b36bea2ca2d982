/*
 * Walks backwards from a function-call anchor to find an earlier type state for the same call
 * argument. The argument info given to the constructor fixes which argument is tracked, and it
 * also adds its own state dependency checkers to the inherited ones. sameElement recognises
 * earlier calls with the same argument name. createProcessor spawns nested processors with the
 * same settings for inner text ranges. createAnalyzer reuses the nested analyzer of
 * PhpDfaBasedFunctionAnalyzerProcessor.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPreviousFunctionDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {
  protected final PhpStateArgumentInfo myInfo;

  public PhpPreviousFunctionDfaAnalyzerProcessor(String argumentName,
                                                 boolean stopOnNegations,
                                                 TextRange outerTextRange,
                                                 PhpStateArgumentInfo info,
                                                 PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                 boolean global) {
    // info must not be null. Its argument name becomes the tracked name, while the argumentName
    // parameter is passed on separately, and the null slot is left to the superclass.
    super(info.getArgumentName(), argumentName, stopOnNegations, outerTextRange, null, currentState, global);
    myInfo = info;
    // The union keeps the inherited checkers and adds those the argument info supplies for the
    // current global setting.
    myStateDependenciesCheckers = ContainerUtil.union(myStateDependenciesCheckers, info.getStateDependenciesCheckers(myGlobal));
  }

  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    if (element instanceof FunctionReference) {
      PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, myGlobal);
      // Unlike sameElements, there is no wildcard here: myInfo is always dereferenced, and a
      // candidate without info never matches.
      return info != null && info.getArgumentName().equals(myInfo.getArgumentName());
    }
    return false;
  }

  @Override
  protected PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    return new PhpPreviousFunctionDfaAnalyzerProcessor(myArgumentName, myStopOnNegations, outerRange, myInfo, myCurrentState, myGlobal);
  }

  @NotNull
  @Override
  protected PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // The plain cast requires the anchor to be a FunctionReference. Binary-expression reversal is
    // always off for backward lookups.
    return new PhpDfaBasedFunctionAnalyzerProcessor.PhpFunctionDfaBaseStateConditionDFAnalyzer((FunctionReference)myAnchor, stopOnNegations,
                                                                                               false, myGlobal);
  }
}
