/*
 * Walks back through control flow for a type cast argument, identifying it by the argument name in
 * its PhpStateArgumentInfo rather than by a PSI anchor. The constructor names the state after the
 * info's argument and merges the info's state dependency checkers into the inherited ones.
 * sameElement, createProcessor and createAnalyzer reuse that info and the cast condition analyzer
 * from PhpDfaBasedTypeCastAnalyzerProcessor.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.cast;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Analyzer processor to move backwards by type cast expression
 *
 */
public class PhpPreviousTypeCastDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {

  protected final PhpStateArgumentInfo.PhpTypeCastArgumentInfo myInfo;

  public PhpPreviousTypeCastDfaAnalyzerProcessor(String argumentName, boolean stopOnNegations, TextRange outerTextRange,
                                                 PhpStateArgumentInfo.PhpTypeCastArgumentInfo info,
                                                 PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                 boolean global) {
    // The anchor is passed as null, so matching relies on myInfo rather than on a reference
    // element.
    super(info.getArgumentName(), argumentName, stopOnNegations, outerTextRange, null, currentState, global);
    myInfo = info;
    // The union keeps the checkers set up by the superclass and adds those the info reports for
    // the current global mode.
    myStateDependenciesCheckers = ContainerUtil.union(myStateDependenciesCheckers, info.getStateDependenciesCheckers(myGlobal));
  }

  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    // Unlike sameElements in the analyzer, a candidate matches only when its argument name equals
    // that of myInfo, which is never null because the constructor already dereferences it.
    if (element instanceof UnaryExpression) {
      PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, myGlobal);
      return info != null && (info.getArgumentName().equals(myInfo.getArgumentName()));
    }
    return false;
  }


  @Override
  protected PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    // Nested processors share the same info and current state; only the outer range changes.
    return new PhpPreviousTypeCastDfaAnalyzerProcessor(myArgumentName, myStopOnNegations, outerRange, myInfo, myCurrentState, myGlobal);
  }

  @NotNull
  @Override
  protected PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // reverseBinaryExpression is fixed to false here, whereas the initial analyzer takes it from
    // its constructor.
    return new PhpDfaBasedTypeCastAnalyzerProcessor.PhpTypeCastDfaBaseStateConditionDFAnalyzer((UnaryExpression)myAnchor, stopOnNegations,
                                                                                               false, myGlobal);
  }

}
