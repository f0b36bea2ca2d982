/*
 * Turns a PHP condition, together with whether it evaluated true or false, into a narrowed type
 * state for one variable: a name paired with a PhpDfaBasedTypeState. performDFA handles several
 * condition shapes: comparisons against null, false, true or scalars, instanceof, isset, is_null,
 * is_object and other primitive checkers, empty, and a bare variable. Anything it does not handle
 * goes to the superclass. Compound conditions are combined through and/or, which share merge: a
 * false && or a true || is ambiguous, because either operand may be responsible, so the result
 * becomes an ambiguous composite. The myGlobal flag widens which comparisons and constant
 * references count.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaBaseStateConditionDFAnalyzer extends PhpConditionDFAnalyzer<PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState> {
  /**
   * State recorded for each variable that isset proves set: NOT_NULL wrapped as strict.
   */
  private static final PhpDfaBasedTypeState ISSET = new PhpStrictVariableDfaState(PhpDfaBasedTypeState.NOT_NULL);
  private static final PhpDfaBasedTypeState NOT_ISSET = new PhpDfaBasedTypeState("NOT_ISSET") {
    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      return state == this;
    }
  };
  /**
   * Used by computeStateFromConditionalGuard when a variable is proven equal to true, paired with
   * ALWAYS_BOOL there.
   */
  private static final PhpDfaBasedTypeState ALWAYS_TRUE = new PhpDfaDelegateBasedTypeState("ALWAYS_TRUE", PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL);
  public static final PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker ALWAYS_BOOL =
    new PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker("is_bool");
  /**
   * State for a bare variable tested false: either null or false, kept ambiguous since the code
   * cannot tell which.
   */
  public static final PhpAmbiguousCompositeTypeState PROBABLY_FALSE =
    new PhpAmbiguousCompositeTypeState(PhpDfaBasedTypeState.NULL, PhpDfaBasedTypeState.ALWAYS_FALSE);

  /**
   * Replaces a null-forcing state during ambiguous merges, so the variable keeps its other types
   * plus null instead of collapsing to null alone.
   */
  private static final class PhpExpandedNullDfaState extends PhpDfaBasedTypeState {
    private static final PhpDfaBasedTypeState INSTANCE = new PhpExpandedNullDfaState();

    private PhpExpandedNullDfaState() {
      super("EXPANDED NULL");
    }

    @Override
    public PhpType applyType(PhpType type) {
      return PhpType.or(type, PhpType.NULL).filterMixed();
    }
  }

  /**
   * Pairs the variable name with its state. EMPTY has an empty name and the UNKNOWN state; merge
   * maps any result with an empty name back to EMPTY.
   */
  public static class PhpVariableDfaState extends Pair<CharSequence, PhpDfaBasedTypeState> {
    static final PhpVariableDfaState EMPTY = new PhpVariableDfaState("", PhpDfaBasedTypeState.UNKNOWN);

    public PhpVariableDfaState(CharSequence variableName,
                               PhpDfaBasedTypeState state) {
      super(variableName, state);
    }

    public CharSequence getVariableName() {
      return first;
    }

    public PhpDfaBasedTypeState getState() {
      return second;
    }
  }

  /**
   * When true, loose and strict not-equal comparisons against scalars are also narrowed, and
   * constant references count as scalar operands.
   */
  private final boolean myGlobal;

  public PhpDfaBaseStateConditionDFAnalyzer(boolean global) {
    myGlobal = global;
  }

  @Override
  @NotNull
  protected PhpVariableDfaState performDFA(@Nullable PsiElement condition, boolean result) {
    if (condition instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)condition;
      IElementType operationType = binaryExpression.getOperationType();
      // Each operand order is tried in turn, so both $x === null and null === $x narrow $x.
      if (operationType == PhpTokenTypes.opNOT_EQUAL ||
          operationType == PhpTokenTypes.opNOT_IDENTICAL ||
          operationType == PhpTokenTypes.opEQUAL ||
          operationType == PhpTokenTypes.opIDENTICAL) {
        PsiElement right = binaryExpression.getRightOperand();
        PsiElement left = binaryExpression.getLeftOperand();
        PhpVariableDfaState stateFromNullGuard = computeStateFromConditionalGuard(left, right, operationType, result);
        if (stateFromNullGuard != null) return stateFromNullGuard;
        PhpVariableDfaState flippedStateFromNullGuard = computeStateFromConditionalGuard(right, left, operationType, result);
        if (flippedStateFromNullGuard != null) return flippedStateFromNullGuard;
      }
      else if (operationType == PhpTokenTypes.kwINSTANCEOF) {
        // Only a true instanceof narrows here. A false result falls through to the superclass call
        // at the end.
        if (result) {
          PsiElement left = binaryExpression.getLeftOperand();
          if (left instanceof Variable && needToProcessElement(left)) {
            ClassReference rightOperand = ObjectUtils.tryCast(binaryExpression.getRightOperand(), ClassReference.class);
            // If the right side is not a ClassReference, for example a variable holding a class
            // name, the instanceof state gets a null name. Otherwise the signature's first two
            // characters are dropped.
            String fqnToCheck = rightOperand != null ? rightOperand.getSignature().substring(2) : null;
            return new PhpVariableDfaState(((Variable)left).getName(), new PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState(fqnToCheck));
          }
        }
      }
      else if (operationType == PhpTokenTypes.opBIT_AND || operationType == PhpTokenTypes.opBIT_OR) {
        // Lets the superclass compute the state, then wraps it while keeping the variable name.
        PhpVariableDfaState state = super.performDFA(condition, result);
        return new PhpVariableDfaState(state.getVariableName(), new PhpBitLogicalOpsVariableDfaState(state.getState()));
      }
    }
    else if (condition instanceof PhpIsset) {
      // Each argument maps to ISSET or NOT_ISSET, or to EMPTY if it is not a variable, and the
      // states are folded with and(). For example, isset($a, $arr['k']) true yields ($a, ISSET),
      // because the UNKNOWN side drops out. isset($a, $b) true yields EMPTY, because the names
      // differ. With no arguments the result is EMPTY.
      return StreamEx.of(((PhpIsset)condition).getVariables())
        .map(e -> createIssetDFAState(e, result))
        .reduce((s, s1) -> and(s, s1, result))
        .orElseGet(this::getEmpty);
    }
    else if (condition instanceof FunctionReference && StringUtil.equalsIgnoreCase(((FunctionReference)condition).getName(), "is_null")) {
      PsiElement parameter = ((FunctionReference)condition).getParameter(0);
      if (parameter instanceof PhpTypedElement) {
        // Passes !result because is_null($x) true means null and false means not null.
        // Non-variable arguments return null and reach the superclass.
        PhpVariableDfaState state = computeNullabilityState(parameter, !result);
        if (state != null) {
          return updateStrict(state, true);
        }
      }
    }
    else if (result &&
             condition instanceof FunctionReference &&
             PhpLangUtil.equalsFunctionNames("is_object", ((FunctionReference)condition).getName())) {
      // Reached only for a true result; a false is_object(...) skips this and the next branch.
      PsiElement parameter = ((FunctionReference)condition).getParameter(0);
      if (parameter != null && needToProcessElement(parameter)) {
        return new PhpVariableDfaState(((Variable)parameter).getName(), PhpDfaDelegateBasedTypeState.NOT_PRIMITIVE);
      }
    }
    else if (result &&
             condition instanceof FunctionReference &&
             PhpDfaBasedTypeStateInferredAnalyzerProcessor.isNotNullByPrimitiveTypeCheckers((FunctionReference)condition)) {
      PsiElement parameter = ((FunctionReference)condition).getParameter(0);
      if (parameter != null && needToProcessElement(parameter)) {
        // The checker is keyed by the called function's own name; requireNonNull throws if that
        // name is null.
        PhpDfaBasedTypeState nullabilityState =
          new PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker(Objects.requireNonNull(((FunctionReference)condition).getName()));
        return new PhpVariableDfaState(((Variable)parameter).getName(), nullabilityState);
      }
    }
    else if (condition instanceof PhpEmpty) {
      // Only a false empty(...) proves anything: the first typed argument is then marked NOT_NULL.
      // With no typed argument, null reaches computeNullabilityState, which rejects it.
      if (!result) {
        PhpTypedElement elementToCheckType = StreamEx.of(((PhpEmpty)condition).getVariables()).select(PhpTypedElement.class).findFirst()
          .orElse(null);
        PhpVariableDfaState state = computeNullabilityState(elementToCheckType, true);
        if (state != null) return state;
      }
    }
    else if (condition instanceof Variable && needToProcessElement(condition)) {
      // A truthy variable can be neither false nor null. A falsy one is only probably false.
      return new PhpVariableDfaState(((Variable)condition).getName(), result
                                                                      ? PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL
                                                                      : PROBABLY_FALSE);
    }
    return super.performDFA(condition, result);
  }

  @Nullable
  @Override
  protected PhpVariableDfaState performDFAFromBooleanComparison(PsiElement left,
                                                                PsiElement right,
                                                                IElementType operationType,
                                                                boolean result) {
    // A strict comparison of a variable with true whose outcome disagrees with its EQUALITY_TOKENS
    // membership yields no state here. Other cases defer to the superclass.
    if (left instanceof Variable &&
        (operationType == PhpTokenTypes.opNOT_IDENTICAL || operationType == PhpTokenTypes.opIDENTICAL)) {
      boolean equality = EQUALITY_TOKENS.contains(operationType);
      if (equality != result && PhpLangUtil.isTrue(right)) {
        return null;
      }
    }
    return super.performDFAFromBooleanComparison(left, right, operationType, result);
  }

  private PhpVariableDfaState createIssetDFAState(PsiElement elementToCheckType, boolean result) {
    if (elementToCheckType instanceof Variable && needToProcessElement(elementToCheckType)) {
      PhpDfaBasedTypeState nullabilityState = result ? ISSET : NOT_ISSET;
      return new PhpVariableDfaState(((Variable)elementToCheckType).getName(), nullabilityState);
    }
    return getEmpty();
  }


  /**
   * Returns null when nothing can be derived, so performDFA can retry with the operands swapped.
   */
  private PhpVariableDfaState computeStateFromConditionalGuard(PsiElement left,
                                                               PsiElement right,
                                                               IElementType operationType,
                                                               boolean result) {
    if (!needToProcessElement(left)) return null;
    boolean notEqualCheck = operationType == PhpTokenTypes.opNOT_EQUAL || operationType == PhpTokenTypes.opNOT_IDENTICAL;
    // negatedCheck is true when the outcome proves the variable differs from right. For example,
    // $x !== 5 being true, or $x === 5 being false.
    boolean negatedCheck = notEqualCheck == result;
    boolean strict = operationType == PhpTokenTypes.opNOT_IDENTICAL || operationType == PhpTokenTypes.opIDENTICAL;
    if (PhpLangUtil.isNull(right)) {
      // Not null is NOT_NULL under !== but NOT_FALSE_NOT_NULL under !=, which also rules out a
      // loosely-null false. A proven equality gives NULL.
      PhpDfaBasedTypeState nullabilityState = negatedCheck ?
                                              (strict ? PhpDfaBasedTypeState.NOT_NULL : PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL) : PhpDfaBasedTypeState.NULL;
      return updateStrict(new PhpVariableDfaState(((Variable)left).getName(), nullabilityState), strict);
    } // if $x !== false or result is false and $x === false then $x type is not false
    // This cast, like the others in this method, depends on needToProcessElement having accepted
    // only Variable instances.
    String name = ((Variable)left).getName();
    if (negatedCheck && PhpLangUtil.isFalse(right)) {
      PhpDfaBasedTypeState state = strict ? PhpDfaBasedTypeState.NOT_FALSE : PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL;
      return updateStrict(new PhpVariableDfaState(name, state), strict);
    }
    // && binds tighter than ||. The branch runs when equality is proven, or in global mode when
    // the operator is != or !==. Trace: $x !== 5 false enters via !negatedCheck; $x === 5 false
    // does not enter.
    if (!negatedCheck || myGlobal && notEqualCheck) {
      // Proven equality with true takes the else branch. Every other case tries to map the right
      // operand's type to primitive checkers and proceeds only if at least one results.
      if (negatedCheck || !PhpLangUtil.isTrue(right)) {
        Pair<PhpType, PsiElement> scalar = getTypeFromIdentityCheckOnScalar(right);
        Collection<String> primitiveTypeCheckerTypeFromName =
          PhpTypeConditionDFAnalyzer.getPrimitiveTypeCheckerTypeFromName(scalar.getFirst());
        if (!primitiveTypeCheckerTypeFromName.isEmpty()) {
          // The strict form also carries the checker types. Both forms keep the compared element
          // and whether the check was negated.
          PhpDfaBasedTypeState state = strict ? new PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByStrictComparison(
            primitiveTypeCheckerTypeFromName, scalar.getSecond(), negatedCheck)
                                             : new PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison(scalar.getSecond(),
                                                                                                                  negatedCheck);
          return new PhpVariableDfaState(name, state);
        }
      }
      else {
        // Combines ALWAYS_TRUE, strict-wrapped for ===, with ALWAYS_BOOL under the ALWAYS_TRUE
        // name.
        PhpDfaDelegateBasedTypeState state = new PhpDfaDelegateBasedTypeState(ALWAYS_TRUE.toString(),
                                                                              strict
                                                                              ? new PhpStrictVariableDfaState(ALWAYS_TRUE)
                                                                              : ALWAYS_TRUE,
                                                                              ALWAYS_BOOL);
        return new PhpVariableDfaState(name, state);
      }
    }
    return null;
  }


  /**
   * Returns the globally resolved type and the element for scalar literals, true, false, and, in
   * global mode, constant references. Anything else gets an empty type and a null element.
   */
  private Pair<PhpType, PsiElement> getTypeFromIdentityCheckOnScalar(PsiElement element) {
    if (element instanceof PhpExpression && (PhpPsiUtil.isOfType(element, PhpElementTypes.SCALARS) ||
                                             PhpLangUtil.isTrue(element) ||
                                             PhpLangUtil.isFalse(element) ||
                                             myGlobal && isStaticConstantReference(element))) {
      return Pair.create(((PhpExpression)element).getType().global(element.getProject()), element);
    }
    return Pair.create(PhpType.EMPTY, null);
  }

  /**
   * Matches Foo::BAR, whose qualifier is a plain class reference, and plain constants, but not
   * $obj::BAR.
   */
  protected static boolean isStaticConstantReference(PsiElement element) {
    return (element instanceof ClassConstantReference && ((ClassConstantReference)element).getClassReference() instanceof ClassReference) ||
           element instanceof ConstantReference;
  }

  /**
   * Matches only an empty string literal, a number written exactly as 0 or 0.0, and false. For
   * example, "00" and 0.00 do not match.
   */
  protected static boolean nonStrictNullValue(@Nullable PsiElement element) {
    if (element instanceof StringLiteralExpression) {
      return ((StringLiteralExpression)element).getContents().isEmpty();
    }
    else if (PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      String text = element.getText();
      return text.equals("0") || text.equals("0.0");
    }
    else if (PhpLangUtil.isFalse(element)) {
      return true;
    }
    return false;
  }

  /**
   * Wraps the inner state as strict so identity comparisons are distinguishable from loose ones.
   */
  private static PhpVariableDfaState updateStrict(PhpVariableDfaState state, boolean strict) {
    return strict ? new PhpVariableDfaState(state.getVariableName(), new PhpStrictVariableDfaState(state.getState())) : state;
  }

  @Nullable
  private PhpVariableDfaState computeNullabilityState(PsiElement elementToCheckType, boolean isNotNullCheck) {
    if (!needToProcessElement(elementToCheckType)) {
      return null;
    }
    PhpDfaBasedTypeState nullabilityState = isNotNullCheck ? PhpDfaBasedTypeState.NOT_NULL
                                                           : PhpDfaBasedTypeState.NULL;
    return new PhpVariableDfaState(((Variable)elementToCheckType).getName(), nullabilityState);
  }

  /**
   * Every narrowing path in this class calls this check first, so overrides change which elements
   * are narrowed.
   */
  protected boolean needToProcessElement(PsiElement elementToProcess) {
    return elementToProcess instanceof Variable;
  }

  @Override
  protected PhpVariableDfaState getEmpty() {
    return PhpVariableDfaState.EMPTY;
  }

  /**
   * In ambiguous merges, null-forcing states are first widened, so one branch cannot force the
   * variable to null. A null or nameless result becomes EMPTY.
   */
  private static PhpVariableDfaState merge(@NotNull PhpVariableDfaState leftOperand,
                                           @NotNull PhpVariableDfaState rightOperand,
                                           boolean ambiguousResult) {
    if (ambiguousResult) {
      rightOperand = expandDfaStateType(rightOperand);
      leftOperand = expandDfaStateType(leftOperand);
    }
    PhpVariableDfaState merge = mergeInner(leftOperand, rightOperand, ambiguousResult);
    return merge == null || StringUtil.isEmpty(merge.getVariableName()) ? PhpVariableDfaState.EMPTY : merge;
  }

  @NotNull
  private static PhpVariableDfaState expandDfaStateType(@NotNull PhpVariableDfaState state) {
    if (isForcingNullState(state)) {
      return new PhpVariableDfaState(state.getVariableName(), PhpExpandedNullDfaState.INSTANCE);
    }
    return state;
  }

  /**
   * A state counts as null-forcing if applying it to the empty type yields exactly NULL.
   */
  private static boolean isForcingNullState(@NotNull PhpVariableDfaState state) {
    return state.getState().applyType(PhpType.EMPTY).equals(PhpType.NULL);
  }

  /**
   * When only one side says anything and the result is ambiguous, that knowledge cannot be
   * trusted, so the variable gets AMBIGUOUS instead.
   */
  private static PhpVariableDfaState createState(PhpVariableDfaState merge, boolean ambiguousResult) {
    return ambiguousResult ? new PhpVariableDfaState(merge.getVariableName(), PhpDfaBasedTypeState.AMBIGUOUS) : merge;
  }

  private static PhpVariableDfaState mergeInner(@NotNull PhpVariableDfaState leftOperand,
                                                @NotNull PhpVariableDfaState rightOperand,
                                                boolean ambiguousResult) {
    // An UNKNOWN side contributes nothing, so the other side decides.
    if (leftOperand.getState() == PhpDfaBasedTypeState.UNKNOWN) {
      return createState(rightOperand, ambiguousResult);
    }
    else if (rightOperand.getState() == PhpDfaBasedTypeState.UNKNOWN) {
      return createState(leftOperand, ambiguousResult);
    }
    if (rightOperand.equals(leftOperand)) {
      return rightOperand;
    }
    // States about different variables cannot combine, so merge turns this null into EMPTY. For
    // example, $x && $y true gives EMPTY.
    if (!PhpLangUtil.equalsVariableNames(leftOperand.getVariableName(), rightOperand.getVariableName())) {
      return null;
    }
    // Same variable, for example is_object($x) && $x instanceof Foo true: this gives a composite
    // of NOT_PRIMITIVE and the instanceof state. An ambiguous result builds the ambiguous
    // composite instead.
    PhpDfaBasedTypeState state = ambiguousResult ? new PhpAmbiguousCompositeTypeState(leftOperand.getState(),
                                                                                      rightOperand.getState())
                                                 : new PhpCompositeTypeState(leftOperand.getState(), rightOperand.getState());
    return new PhpVariableDfaState(leftOperand.getVariableName(), state);
  }

  @NotNull
  @Override
  public PhpVariableDfaState and(@NotNull PhpVariableDfaState leftOperand, @NotNull PhpVariableDfaState rightOperand,
                                 boolean conditionResult) {
    // A false && is ambiguous, since either operand may have failed.
    return merge(leftOperand, rightOperand, !conditionResult);
  }

  @NotNull
  @Override
  public PhpVariableDfaState or(@NotNull PhpVariableDfaState leftOperand, @NotNull PhpVariableDfaState rightOperand,
                                boolean conditionResult) {
    // A true || is ambiguous, since either operand may have succeeded.
    return merge(leftOperand, rightOperand, conditionResult);
  }
}
