/*
 * Tracks data-flow conditions on array elements whose key is a number or string literal, treating
 * each element as a variable named after the array variable and the key text. An optional anchor
 * array access narrows the work. With an anchor, sameVariableName accepts only the anchor's
 * computed name, and the analyzer processes only accesses equivalent to the anchor. Without one,
 * every array access is processed and every name accepted.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaBasedArrayAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer {
  public PhpDfaBasedArrayAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  @Override
  protected boolean sameVariableName(CharSequence name) {
    // A non-null anchor is cast to ArrayAccessExpression, so any other anchor type fails here and
    // in createAnalyzer.
    return myAnchor == null || name.equals(computeArrayName((ArrayAccessExpression)myAnchor));
  }

  @Override
  protected final @NotNull PhpConditionDFAnalyzer<? extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> createAnalyzer(
    boolean stopOnNegations) {
    return new PhpArrayDfaBaseStateConditionDFAnalyzer(myAnchor != null ? (ArrayAccessExpression)myAnchor : null, myGlobal,
                                                       stopOnNegations, myReverseBinaryExpression);
  }

  /**
   * Whether an array index is written as a number or string literal, so its key is known without
   * running the code.
   */
  public static boolean isStaticIndexValue(@Nullable PhpPsiElement indexValue) {
    return PhpPsiUtil.isOfType(indexValue, PhpElementTypes.NUMBER) || indexValue instanceof StringLiteralExpression;
  }

  /**
   * For $opts['mode'] the name joins the variable name, "#" and 'mode' with its quotes, so
   * $opts["mode"] and $opts['mode'] get different names. Accesses on a non-variable or with a
   * computed key give null.
   */
  public static @Nullable String computeArrayName(ArrayAccessExpression arrayAccess) {
    Variable variable = ObjectUtils.tryCast(arrayAccess.getValue(), Variable.class);
    ArrayIndex index = arrayAccess.getIndex();
    PhpPsiElement indexValue = index != null ? index.getValue() : null;
    if (variable != null && indexValue != null &&
        (PhpPsiUtil.isOfType(indexValue, PhpElementTypes.NUMBER) || indexValue instanceof StringLiteralExpression)) {
      return variable.getName() + "#" + indexValue.getText();
    }
    return null;
  }

  public static final class PhpArrayDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    private final @Nullable ArrayAccessExpression myArrayAccessExpression;

    public PhpArrayDfaBaseStateConditionDFAnalyzer(@Nullable ArrayAccessExpression arrayAccessExpression,
                                                   boolean global,
                                                   boolean stopOnNegations,
                                                   boolean reverseBinaryExpression) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myArrayAccessExpression = arrayAccessExpression;
    }

    @Override
    public @NotNull PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState state) {
      // The element is cast without a check, relying on needToProcessElement to admit only array
      // accesses. An access with no computable name gets the UNKNOWN state rather than the given
      // one.
      String fieldName = computeArrayName((ArrayAccessExpression)element);
      return fieldName != null ? new PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState(fieldName, state) :
             new PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState("", PhpDfaBasedTypeState.UNKNOWN);
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      // With an anchor, only accesses equivalent to it are processed. The comparator that returns
      // 0 makes any pair of resolved references compare equal, so matching rests on the
      // expressions' shape and text rather than on what they resolve to.
      return elementToProcess instanceof ArrayAccessExpression && (myArrayAccessExpression == null ||
                                                                   PsiEquivalenceUtil.areElementsEquivalent(elementToProcess,
                                                                                                            myArrayAccessExpression,
                                                                                                            (o1, o2) -> 0, null, null,
                                                                                                            false));
    }
  }
}
