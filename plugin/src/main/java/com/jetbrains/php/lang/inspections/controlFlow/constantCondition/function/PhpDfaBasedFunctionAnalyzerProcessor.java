/*
 * Tracks data-flow states for function calls, not plain variables, when evaluating constant
 * conditions. createAnalyzer builds an analyzer bound to the anchor if the anchor is a
 * FunctionReference. That analyzer only processes function references whose argument info name
 * matches the anchor's, and it wraps each state in a PhpFunctionDfaState that carries the argument
 * info. In global mode it also upgrades loose ==/!= guards to strict ones when the resolved
 * functions allow it. Copies of a state keep the same info, so derived states still point at the
 * same call.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpVariableDfaStateWithInfo;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpDfaBasedFunctionAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer<PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState> {

  public PhpDfaBasedFunctionAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  @Override
  protected @NotNull PhpConditionDFAnalyzer<PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState> createAnalyzer(boolean stopOnNegations) {
    // When the anchor is not a FunctionReference, tryCast gives null. The analyzer then matches
    // any function reference that yields argument info, and takes the function from the left
    // operand of each guard.
    return new PhpFunctionDfaBaseStateConditionDFAnalyzer(ObjectUtils.tryCast(myAnchor, FunctionReference.class), stopOnNegations,
                                                          myReverseBinaryExpression, myGlobal);
  }

  @Override
  protected @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> getEmpty() {
    return super.getEmpty();
  }

  public static final class PhpFunctionDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer{

    /**
     * May be null, as described in createAnalyzer. Null widens matching in sameElements and makes
     * guards fall back to their left operand.
     */
    private final FunctionReference myFunctionReference;

    public PhpFunctionDfaBaseStateConditionDFAnalyzer(FunctionReference functionReference,
                                                      boolean stopOnNegations,
                                                      boolean reverseBinaryExpression,
                                                      boolean global) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myFunctionReference = functionReference;
    }

    @Override
    public  @NotNull PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState createState(PsiElement element,
                                                                                        PhpDfaBasedTypeState state) {
      // An element that yields argument info gets a state keyed by that argument name, with the
      // info attached. Any other element falls back to the analyzer's unknown state.
      PhpStateArgumentInfo phpStateArgumentInfo = PhpStateArgumentInfo.tryCreateInfo(element, myGlobal);
      PhpVariableDfaState functionState =
        phpStateArgumentInfo != null ? new PhpFunctionDfaState(phpStateArgumentInfo.getArgumentName(), state, phpStateArgumentInfo)
                                     : (PhpVariableDfaState)createUnknownState();
      return functionState;
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      return sameElements(myFunctionReference, elementToProcess, myGlobal);
    }

    @Override
    protected PhpVariableDfaState computeStateFromConditionalGuard(PsiElement left,
                                                                   PsiElement right,
                                                                   IElementType sign,
                                                                   boolean varOnLeftSide) {
      // The bound reference takes precedence over the operand. The left operand is consulted only
      // when no reference was bound, and it counts only if it is itself a FunctionReference.
      FunctionReference leftFunctionReference = myFunctionReference != null ?  myFunctionReference
        : ObjectUtils.tryCast(left, FunctionReference.class);
      // The rewrite applies only in global mode and only to == and !=. For example, with a
      // function declared as returning int, `foo() == 1` is evaluated as `foo() === 1`. Every
      // other sign, and non-global analysis, passes through unchanged.
      if (myGlobal && leftFunctionReference != null && (sign == PhpTokenTypes.opEQUAL || sign == PhpTokenTypes.opNOT_EQUAL)) {
        // An unresolved call gives an empty collection, and the check below then leaves the sign
        // loose.
        Collection<Function> functions = leftFunctionReference.multiResolveStrict(Function.class);
        // a loose comparison is treated as strict when every resolved function declares a single concrete type
        if (!functions.isEmpty() &&
            ContainerUtil.all(functions, f -> f.getDeclaredType().size() == 1 && !f.getDeclaredType().equals(PhpType.MIXED))) {
          sign = sign == PhpTokenTypes.opEQUAL ? PhpTokenTypes.opIDENTICAL : PhpTokenTypes.opNOT_IDENTICAL;
        }
      }

      // The superclass computes the guard state with the sign, which may have been rewritten
      // above.
      return super.computeStateFromConditionalGuard(left, right, sign, varOnLeftSide);
    }
}

  /**
   * Requires a FunctionReference that yields argument info. If the bound reference yields no info,
   * any such element matches. Otherwise the two argument names must be equal.
   */
  private static boolean sameElements(FunctionReference myReference,
                                      PsiElement elementToProcess,
                                      boolean global) {
    if (!(elementToProcess instanceof FunctionReference)) {
      return false;
    }
    PhpStateArgumentInfo phpStateArgumentInfo = PhpStateArgumentInfo.tryCreateInfo(elementToProcess, global);
    PhpStateArgumentInfo myInfo = PhpStateArgumentInfo.tryCreateInfo(myReference, global);
    return phpStateArgumentInfo != null && (myInfo == null || phpStateArgumentInfo.getArgumentName().equals(myInfo.getArgumentName()));
  }


  /**
   * The state's variable name is the argument name from the info. The info itself stays reachable
   * through PhpVariableDfaStateWithInfo.
   */
  public static class PhpFunctionDfaState extends PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState implements
                                                                                                          PhpVariableDfaStateWithInfo {

    private final PhpStateArgumentInfo myInfo;

    public PhpFunctionDfaState(CharSequence variableName,
                               PhpDfaBasedTypeState value,
                               PhpStateArgumentInfo info) {
      super(variableName, value);
      myInfo = info;
    }


    @Override
    public PhpStateArgumentInfo getInfo() {
      return myInfo;
    }

    @Override
    public PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> copy(PhpDfaBasedTypeState value) {
      // Keeping both the name and the info means a state copied with a new value still describes
      // the same call and argument.
      return new PhpFunctionDfaState(getVariableName(), value, myInfo);
    }
  }
}
