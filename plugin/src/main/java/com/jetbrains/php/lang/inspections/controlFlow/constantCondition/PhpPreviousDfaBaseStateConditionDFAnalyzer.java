package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Condition analyzer of the already-checked inspection. Each subclass decides which elements (a
 * variable, a field, an array element, a call, a cast) it takes states for. With
 * reverseBinaryExpression a comparison is read right operand first, so for `$a === $b` the state
 * is the one of $b.
 */
public abstract class PhpPreviousDfaBaseStateConditionDFAnalyzer extends PhpDfaBaseStateConditionDFAnalyzer {
  protected final boolean myReverseBinaryExpression;

  protected PhpPreviousDfaBaseStateConditionDFAnalyzer(boolean global, boolean stopOnNegations, boolean reverseBinaryExpression) {
    super(global, stopOnNegations);
    myReverseBinaryExpression = reverseBinaryExpression;
  }

  @Override
  public @NotNull PhpVariableDfaState performDFA(@Nullable PsiElement condition, boolean result) {
    if (myReverseBinaryExpression && condition instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)condition;
      IElementType operationType = binaryExpression.getOperationType();
      if (operationType == PhpTokenTypes.opNOT_EQUAL ||
          operationType == PhpTokenTypes.opNOT_IDENTICAL ||
          operationType == PhpTokenTypes.opEQUAL ||
          operationType == PhpTokenTypes.opIDENTICAL) {
        PhpVariableDfaState state = computeStateFromConditionalGuard(binaryExpression.getRightOperand(), binaryExpression.getLeftOperand(),
                                                                     operationType, result);
        if (state != null) {
          return state;
        }
      }
    }
    return super.performDFA(condition, result);
  }

  /**
   * The state of an element that tells nothing: no name, UNKNOWN.
   */
  protected @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> createUnknownState() {
    return new PhpVariableDfaState("", PhpDfaBasedTypeState.UNKNOWN);
  }

  /**
   * The negation of a state, e.g. of "instanceof A" for a catch clause after `catch (A $e)`.
   */
  public static class PhpNotInstanceofTypeState extends PhpDfaBasedTypeState {
    public final PhpDfaBasedTypeState myState;

    public PhpNotInstanceofTypeState(@NotNull PhpDfaBasedTypeState state) {
      super("NOT " + state);
      myState = state;
    }
  }
}
