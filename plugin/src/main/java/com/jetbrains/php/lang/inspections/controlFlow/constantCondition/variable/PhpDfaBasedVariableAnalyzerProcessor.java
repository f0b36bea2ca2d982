/*
 * Supplies the starting type-state analyzer for conditions on a plain PHP variable. createAnalyzer
 * passes the tracked variable name, the global flag and the negation and reversal settings to the
 * nested analyzer. That analyzer accepts only Variable elements whose names match.
 * PhpPreviousVariableDfaAnalyzerProcessor reuses the nested analyzer for its backward walk.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.variable;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaBasedVariableAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer {
  public PhpDfaBasedVariableAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  @NotNull
  @Override
  protected PhpDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // Note the argument order (name, global, stopOnNegations, reverse), which the constructor
    // reorders for the superclass.
    return new PhpVariableDfaBaseStateConditionDFAnalyzer(myVariableName, myGlobal, stopOnNegations, myReverseBinaryExpression);
  }

  public static final class PhpVariableDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    @Nullable
    private final CharSequence myVariableName;

    public PhpVariableDfaBaseStateConditionDFAnalyzer(@Nullable CharSequence variableName,
                                                      boolean global,
                                                      boolean stopOnNegations,
                                                      boolean reverseBinaryExpression) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myVariableName = variableName;
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      // A null name acts as a wildcard that accepts every Variable. Otherwise the names are
      // compared with PhpLangUtil.equalsVariableNames rather than plain equality.
      return elementToProcess instanceof Variable &&
             (myVariableName == null || PhpLangUtil.equalsVariableNames(((Variable)elementToProcess).getName(), myVariableName));
    }
  }

}
