/*
 * Turns a PHP condition and the branch outcome it took into a type fact about one variable, for
 * data-flow type inference. performDFA matches the condition's shape and builds a
 * PhpVariableDfaState naming the variable and its state. The shapes are null, false, true or
 * scalar comparisons, instanceof, isset, empty, is_null, is_object, in_array, primitive type
 * checker calls and a bare variable; anything else goes to the superclass. Facts from compound
 * conditions are combined by and/or, which merge states of the same variable into composite or
 * ambiguous states and collapse facts about different variables to EMPTY. The two constructor
 * flags, fixed per instance, widen which comparisons count.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Range;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaBaseStateConditionDFAnalyzer extends PhpConditionDFAnalyzer<PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState> {

  /**
   * Shared states used by every instance: ISSET is a strict not-null state, and NOT_EMPTY_CHECK
   * adds not-false to it, which is what a false empty() result yields.
   */
  public static final PhpDfaBasedTypeState ISSET = new PhpStrictVariableDfaState(PhpDfaBasedTypeState.NOT_NULL);
  public static final PhpCompositeTypeState NOT_EMPTY_CHECK = new PhpCompositeTypeState(ISSET, PhpDfaBasedTypeState.NOT_FALSE);
  public static final PhpDfaBasedTypeState NOT_ISSET = new PhpDfaBasedTypeState("NOT_ISSET");
  public static final PhpDfaBasedTypeState ALWAYS_TRUE = new PhpDfaDelegateBasedTypeState("ALWAYS_TRUE", PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL);
  public static final PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker ALWAYS_BOOL = new PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker("is_bool");
  /**
   * Ambiguous between null and always-false; used when a bare variable is falsy or a loose `==
   * null` holds.
   */
  public static final PhpAmbiguousCompositeTypeState PROBABLY_FALSE = new PhpAmbiguousCompositeTypeState(PhpDfaBasedTypeState.NULL, PhpDfaBasedTypeState.ALWAYS_FALSE);

  /**
   * When set, constant and class-constant references count as comparison scalars in
   * getTypeFromIdentityCheckOnScalar.
   */
  protected final boolean myGlobal;
  /**
   * When set, proven differences from a scalar and false in_array results also produce states;
   * otherwise they fall through without a fact.
   */
  private final boolean myStopOnNegations;

  public PhpDfaBaseStateConditionDFAnalyzer(boolean global, boolean stopOnNegations) {
    myGlobal = global;
    myStopOnNegations = stopOnNegations;
  }

  public static class PhpVariableDfaState
    extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> {

    /**
     * Empty name and UNKNOWN state; returned when there is no fact, and mergeInner keeps the other
     * operand when one side is UNKNOWN.
     */
    public final static PhpVariableDfaState EMPTY = new PhpVariableDfaState("", PhpDfaBasedTypeState.UNKNOWN);

    public PhpVariableDfaState(final CharSequence variableName, final PhpDfaBasedTypeState state) {
      super(variableName, state);
    }
  }

  /**
   * result is the condition's outcome on the analysed branch; each branch returns as soon as it
   * has a fact, and any case that finds none reaches the superclass call at the end.
   */
  @Override
  @NotNull
  public PhpVariableDfaState performDFA(@Nullable final PsiElement condition, final boolean result) {
    if (condition instanceof BinaryExpression) { // $x !== null , $x != null , $x === null , $x == null
      BinaryExpression binaryExpression = (BinaryExpression)condition;
      IElementType operationType = binaryExpression.getOperationType();
      if (operationType == PhpTokenTypes.opNOT_EQUAL ||
          operationType == PhpTokenTypes.opNOT_IDENTICAL ||
          operationType == PhpTokenTypes.opEQUAL ||
          operationType == PhpTokenTypes.opIDENTICAL) {
        PsiElement right = binaryExpression.getRightOperand();
        PsiElement left = binaryExpression.getLeftOperand();
        // The variable is tried on the left first, then with operands flipped, so `null === $x` is
        // handled like `$x === null`.
        PhpVariableDfaState stateFromNullGuard = computeStateFromConditionalGuard(left, right, operationType, result);
        if (stateFromNullGuard != null) {
          return stateFromNullGuard;
        }
        PhpVariableDfaState flippedStateFromNullGuard = computeStateFromConditionalGuard(right, left, operationType, result);
        if (flippedStateFromNullGuard != null) {
          return flippedStateFromNullGuard;
        }
      }
      else if (operationType == PhpTokenTypes.kwINSTANCEOF) {
        PsiElement left = binaryExpression.getLeftOperand();
        if (needToProcessElement(left)) {
          // Here only a true result yields a state; a failed instanceof gives null and the
          // condition goes on to the superclass.
          PhpDfaBasedTypeState state = getInstanceofTypeState(binaryExpression, result);
          if (state != null) {
            return createState(left, state);
          }
        }
      }
      else if (operationType == PhpTokenTypes.opBIT_AND || operationType == PhpTokenTypes.opBIT_OR) {
        // Bitwise & and | are analysed by the superclass, and its state is wrapped in
        // PhpBitLogicalOpsVariableDfaState under the same variable name.
        PhpVariableDfaState state = super.performDFA(condition, result);
        return new PhpVariableDfaState(state.getVariableName(), new PhpBitLogicalOpsVariableDfaState(state.getState()));
      }
    }
    else if (condition instanceof PhpIsset) { // isset($x), isset($x, $y)
      //isset($x) -> $x: set | !isset($x) -> $x: not set
      //the states of all checked variables are combined with 'and'
      return StreamEx.of(((PhpIsset)condition).getVariables())
                                          .map(e -> createIssetDFAState(e, result))
                                          .reduce((s, s1) -> and(s, s1, result))
                                          .orElseGet(this::getEmpty);
    }
    else if (condition instanceof FunctionReference &&
             StringUtil.equalsIgnoreCase(((FunctionReference)condition).getName(), "is_null")) {
      // is_null($x) holding means null, so !result is passed as the not-null flag; the state is
      // made strict because is_null is an identity test against null.
      PsiElement parameter = ((FunctionReference)condition).getParameter(0);
      if (parameter instanceof PhpTypedElement) {
        PhpVariableDfaState state = computeNullabilityState(parameter, !result);
        if (state != null) {
          return updateStrict(state, true);
        }
      }
    }
    else if (result && (condition instanceof FunctionReference) &&
             PhpLangUtil.equalsFunctionNames("is_object", ((FunctionReference)condition).getName())) {
      // Only a true is_object result reaches here and marks the variable not primitive; a false
      // one also skips the primitive-checker branch below, which needs a true result.
      PsiElement parameter = ((FunctionReference)condition).getParameter(0);
      if (parameter != null) {
        if (needToProcessElement(parameter)) {
          return createState(parameter, PhpDfaDelegateBasedTypeState.NOT_PRIMITIVE);
        }
      }
    }
    else if (
      ((result || myStopOnNegations) && (condition instanceof FunctionReference)
             && PhpLangUtil.equalsFunctionNames("in_array", ((FunctionReference)condition).getName()))) {
      // Entered on a true result, or on a false one when myStopOnNegations is set; a null state
      // falls through to the superclass.
      PhpVariableDfaState state = createCompositeStateFromInArrayCall((FunctionReference)condition, result);
      if (state != null) {
        return state;
      }
    }
    else if (result && (condition instanceof FunctionReference) && isNotNullByPrimitiveTypeCheckers((FunctionReference)condition)) {
      // E.g. is_int($x) holding gives $x a checker state named is_int; is_array reuses the shared
      // IS_ARRAY_CHECK.
      PsiElement parameter = ((FunctionReference)condition).getParameter(0);
      if (parameter != null && needToProcessElement(parameter)) {
        PhpDfaBasedTypeState nullabilityState =
          createNotNullByPrimitiveTypeCheckerState(Objects.requireNonNull(((FunctionReference)condition).getName()));
        return createState(parameter, nullabilityState);
      }
    }
    else if (condition instanceof PhpEmpty) { //  Returns TRUE if var does not exist or has a value that is empty or zero, and FALSE otherwise.
      // Only a false empty() result is used, and only the first handled variable among its
      // arguments gets NOT_EMPTY_CHECK.
      if (!result) { //!empty($x) -> $x: not 0 and null.
        PhpExpression elementToCheckType = ContainerUtil.find(((PhpEmpty)condition).getVariables(), this::needToProcessElement);
        if (elementToCheckType != null) {
          return createState(elementToCheckType, NOT_EMPTY_CHECK);
        }
      }
    }
    else if (needToProcessElement(condition)) {
      // A bare variable as condition: truthy means neither false nor null, falsy gives
      // PROBABLY_FALSE.
      return createState(condition, result ? PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL : PROBABLY_FALSE);
    }
    return super.performDFA(condition, result);
  }

  @Nullable
  @NotNull
  private PhpVariableDfaState createCompositeStateFromInArrayCall(FunctionReference condition,
                                                                  boolean result) {
    // Needs a handled first argument and an array literal as second; a literal true third argument
    // selects strict comparison. Each element value becomes a scalar check, elements without one
    // are dropped, and none left gives null. True builds an ambiguous composite (any one may
    // match), false a delegate named IN_ARRAY of negated checks; e.g. in_array($x, [1, 'a'], true)
    // holding gives an ambiguous composite of strict checks against 1 and 'a'.
    PsiElement parameter = condition.getParameter(0);
    if (parameter != null && needToProcessElement(parameter)) {
      ArrayCreationExpression array =
        ObjectUtils.tryCast(condition.getParameter(1), ArrayCreationExpression.class);
      if (array != null) {
        final boolean strict = PhpLangUtil.isTrue(condition.getParameter(2));
        final PhpDfaBasedTypeState[] states =
          StreamEx.of(ArrayCreationExpressionImpl.children(array).stream())
                  .map(PhpDfaBaseStateConditionDFAnalyzer::getArrayElement)
                  .map(e -> getPrimitiveTypeCheckState(e, !result, strict))
                  .nonNull()
                  .toArray(PhpDfaBasedTypeState.class);
        if (states.length > 0) {
          return createState(parameter, result ? new PhpAmbiguousCompositeTypeState(states)
                                               : new PhpDfaDelegateBasedTypeState("IN_ARRAY", states));
        }
      }
    }
    return null;
  }

  @Nullable
  private static PhpPsiElement getArrayElement(PhpPsiElement c) {
    // For `key => value` entries the value is used; for plain entries the first PSI child.
    return c instanceof ArrayHashElement ? ((ArrayHashElement)c).getValue() : c.getFirstPsiChild();
  }

  /** The state of an object whose class is known exactly (e.g. from a debugger frame): an instance of that class. */
  public static class PhpClassEqualToState extends PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState {
    /**
     * The class name is normalized with toFQN before becoming the instanceof target.
     */
    public PhpClassEqualToState(@NotNull String className) {
      super(PhpLangUtil.toFQN(className));
    }
  }

  /** An int known to lie in the range, both ends included: `>= from` and `<= to`. */
  public static @NotNull PhpDfaBasedTypeState createRangeState(@NotNull Range<Integer> range) {
    // E.g. a range from 1 to 5 gives the checks >= 1 and <= 5, under the name "RANGE " followed by
    // the range's text.
    return new PhpDfaDelegateBasedTypeState("RANGE " + range,
      new PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState(PhpRangeCheckDfaBasedTypeState.Operand.GREATER_EQ, range.getFrom()),
      new PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState(PhpRangeCheckDfaBasedTypeState.Operand.LOWER_EQ, range.getTo()));
  }

  @NotNull
  public static PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker createNotNullByPrimitiveTypeCheckerState(@NotNull final String name) {
    // is_array maps to the shared IS_ARRAY_CHECK instance; any other name gets a new checker
    // carrying that name.
    return PhpLangUtil.equalsFunctionNames("is_array", name) ? PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker.IS_ARRAY_CHECK :
           new PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker(name);
  }

  public static boolean isNotNullByPrimitiveTypeCheckers(@NotNull final FunctionReference condition) {
    String name = condition.getName();
    // The three listed names match case-insensitively; any other name qualifies when
    // PhpTypeConditionDFAnalyzer maps it to a type.
    return StringUtil.equalsIgnoreCase(name, "is_object") ||
           StringUtil.equalsIgnoreCase(name, "is_countable") ||
           StringUtil.equalsIgnoreCase(name, "is_iterable") ||
           PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(name) != null;
  }

  @Nullable
  protected PhpDfaBasedTypeState getInstanceofTypeState(BinaryExpression binaryExpression, boolean result) {
    // Only a true result gives a state; a right operand that is not a ClassReference is passed as
    // null, so the static overload builds an instanceof state with a null class name.
    return result ? getInstanceofTypeState(ObjectUtils.tryCast(binaryExpression.getRightOperand(), ClassReference.class)) : null;
  }

  @NotNull
  public static PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState getInstanceofTypeState(@Nullable ClassReference classReference) {
    // The class name is the reference's signature with its first two characters removed.
    String fqnToCheck = classReference != null ? classReference.getSignature().substring(2) : null;
    return new PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState(fqnToCheck);
  }

  @NotNull
  public PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState state) {
    // Precondition: element must be a Variable, which needToProcessElement ensures here; an
    // override accepting other elements needs a matching createState, or this cast throws
    // ClassCastException.
    return new PhpVariableDfaState(((Variable)element).getName(), state);
  }


  @Override
  @Nullable
  protected PhpVariableDfaState performDFAFromBooleanComparison(PsiElement left, PsiElement right, IElementType operationType, boolean result) {
    // Returning null for a strict comparison with true skips the superclass's boolean comparison
    // handling.
    if (strictComparisonWithTrue(right, operationType, result)) {
      return null;
    }
    return super.performDFAFromBooleanComparison(left, right, operationType, result);
  }

  public static boolean strictComparisonWithTrue(PsiElement right, IElementType operationType, boolean result) {
    if (operationType == PhpTokenTypes.opNOT_IDENTICAL || operationType == PhpTokenTypes.opIDENTICAL) {
      // eqv is true when the operator's membership in the inherited EQUALITY_TOKENS agrees with
      // result; true is reported only for === or !== against literal true when they disagree.
      boolean eqv = EQUALITY_TOKENS.contains(operationType) == result;
      if (!eqv && PhpLangUtil.isTrue(right)) {
        return true;
      }
    }
    return false;
  }

  private PhpVariableDfaState createIssetDFAState(PsiElement elementToCheckType, boolean result) {
    if (elementToCheckType instanceof Variable) {
      if (needToProcessElement(elementToCheckType)) {
        // Only handled Variable arguments produce a state; others give EMPTY, which the and-merge
        // in performDFA passes over.
        PhpDfaBasedTypeState nullabilityState = result ? ISSET : NOT_ISSET;
        return createState(elementToCheckType, nullabilityState);
      }
    }
    return getEmpty();
  }

  protected PhpVariableDfaState computeStateFromConditionalGuard(PsiElement left, PsiElement right,
                                                                 IElementType operationType,
                                                                 boolean result) {
    if (!needToProcessElement(left)) {
      return null;
    }
    // negatedCheck means the branch proved left differs from right: `$x !== null` true and `$x ===
    // null` false both set it; strict means an identity operator.
    boolean notEqualCheck = operationType == PhpTokenTypes.opNOT_EQUAL ||
                            operationType == PhpTokenTypes.opNOT_IDENTICAL;
    boolean negatedCheck = notEqualCheck == result;
    boolean strict = operationType == PhpTokenTypes.opNOT_IDENTICAL ||
                     operationType == PhpTokenTypes.opIDENTICAL;

    if (PhpLangUtil.isNull(right)) {
      // Strict null comparisons give NOT_NULL or NULL; loose ones use NOT_FALSE_NOT_NULL or
      // PROBABLY_FALSE, since `== null` also holds for false-like values. E.g. `$x != null` true:
      // negatedCheck true, strict false, so NOT_FALSE_NOT_NULL.
      PhpDfaBasedTypeState nullabilityState = negatedCheck ? (strict ? PhpDfaBasedTypeState.NOT_NULL : PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL)
                                                           : (strict ? PhpDfaBasedTypeState.NULL : PROBABLY_FALSE);
      return updateStrict(createState(left, nullabilityState), strict);
    }
    else if (PhpLangUtil.isFalse(right)) {
      // Only a proven difference from false yields a state here; `$x === false` holding returns
      // null and continues to the scalar check below.
      PhpVariableDfaState state = createFalseComparisonState(left, negatedCheck, strict);
      if (state != null) {
        return state;
      }
    }

    // An equality that holds is always analysed; a proven difference only when myStopOnNegations
    // is set.
    if (!negatedCheck || myStopOnNegations) {
      if (!negatedCheck && PhpLangUtil.isTrue(right)) {
        // `$x == true` or `$x === true` holding: ALWAYS_TRUE, strict-wrapped for ===, combined
        // with ALWAYS_BOOL in one delegate named after ALWAYS_TRUE.
        PhpDfaDelegateBasedTypeState state =
          new PhpDfaDelegateBasedTypeState(ALWAYS_TRUE.toString(), strict ? new PhpStrictVariableDfaState(ALWAYS_TRUE) : ALWAYS_TRUE, ALWAYS_BOOL);
        return createState(left, state);
      }

      // Any other scalar right operand becomes a primitive check; a null state lets performDFA try
      // the flipped operands.
      PhpDfaBasedTypeState state = getPrimitiveTypeCheckState(right, negatedCheck, strict);
      if (state != null) {
        return createState(left, state);
      }
    }
    return null;
  }

  @Nullable
  protected PhpVariableDfaState createFalseComparisonState(PsiElement left,
                                                           boolean negatedCheck,
                                                           boolean strict) {
    if (negatedCheck) {
      // `$x !== false` gives strict NOT_FALSE; `$x != false` gives NOT_FALSE_NOT_NULL, because
      // null also compares loosely equal to false.
      PhpDfaBasedTypeState state = strict ? PhpDfaBasedTypeState.NOT_FALSE : PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL;
      return updateStrict(createState(left, state), strict);
    }
    return null;
  }

  @Nullable
  public PhpDfaBasedTypeState getPrimitiveTypeCheckState(PsiElement right, boolean negatedCheck, boolean strict) {
    // For a non-scalar operand the pair holds PhpType.EMPTY and a null element; a state is built
    // only when the resulting collection of type names is non-empty, and carries the compared
    // element and the negation flag.
    Pair<PhpType, PsiElement> scalar = getTypeFromIdentityCheckOnScalar(right);
    Collection<String> primitiveTypeCheckerTypeFromName = PhpTypeConditionDFAnalyzer.getPrimitiveTypeCheckerTypeFromName(scalar.first);
    if (!primitiveTypeCheckerTypeFromName.isEmpty()) {
      return strict
             ? new PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByStrictComparison(primitiveTypeCheckerTypeFromName, scalar.second, negatedCheck)
             : new PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison(primitiveTypeCheckerTypeFromName, scalar.second, negatedCheck);
    }

    return null;
  }

  private Pair<PhpType, PsiElement> getTypeFromIdentityCheckOnScalar(PsiElement element) {
    // Scalars, true and false literals and, with myGlobal, constant references give their global
    // type with the element; an array literal gives PhpType.ARRAY.
    if (element instanceof PhpExpression && (PhpPsiUtil.isOfType(element, PhpElementTypes.SCALARS) ||
                                             PhpLangUtil.isTrue(element) ||
                                             PhpLangUtil.isFalse(element) ||
                                             (myGlobal && isStaticConstantReference(element)))) {
      return Pair.create(((PhpExpression)element).getGlobalType(), element);
    }
    else if (element instanceof ArrayCreationExpression) {
      return Pair.create(PhpType.ARRAY, element);
    }
    return Pair.create(PhpType.EMPTY, null);
  }

  protected static boolean isStaticConstantReference(PsiElement element) {
    // Class constants count only when their class part is a ClassReference; plain constant
    // references always count.
    return (element instanceof ClassConstantReference && ((ClassConstantReference)element).getClassReference() instanceof ClassReference) ||
           (element instanceof ConstantReference);
  }

  protected static boolean nonStrictNullValue(@Nullable PsiElement element) {
    if (element instanceof StringLiteralExpression) {
      String contents = ((StringLiteralExpression)element).getContents();
      // Values loosely equal to null: string literal contents "" or "0", numeric zero literals, or
      // false.
      return (contents.isEmpty() || contents.equals("0"));
    }
    return isZero(element) || PhpLangUtil.isFalse(element);
  }

  protected static boolean isZero(@Nullable PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      String text = element.getText();
      // Compares literal text, so "0" and "0.0" match but "0.00" or "00" do not.
      return text.equals("0") || text.equals("0.0");
    }

    return false;
  }

  protected static PhpVariableDfaState updateStrict(PhpVariableDfaState state, boolean strict) {
    // Wraps the state in PhpStrictVariableDfaState only when strict, keeping the variable name.
    return strict ? new PhpVariableDfaState(state.getVariableName(), new PhpStrictVariableDfaState(state.getState())) : state;
  }


  @Nullable
  private PhpVariableDfaState computeNullabilityState(PsiElement elementToCheck, boolean isNotNullCheck) {
    if (!needToProcessElement(elementToCheck)) {
      return null;
    }
    // Returns null for elements not handled; otherwise NOT_NULL when isNotNullCheck, else NULL.
    PhpDfaBasedTypeState nullabilityState = isNotNullCheck ? PhpDfaBasedTypeState.NOT_NULL : PhpDfaBasedTypeState.NULL;
    return createState(elementToCheck, nullabilityState);
  }


  protected boolean needToProcessElement(PsiElement elementToProcess) {
    // Overridable filter deciding which elements get states; here only variables.
    return elementToProcess instanceof Variable;
  }

  private PhpVariableDfaState merge(@NotNull PhpVariableDfaState leftOperand,
                                    @NotNull PhpVariableDfaState rightOperand,
                                    boolean ambiguousResult) {
    PhpVariableDfaState merge = mergeInner(leftOperand, rightOperand, ambiguousResult);
    // Unmergeable states, such as different variables, and any result without a variable name
    // collapse to EMPTY.
    return merge != null && !StringUtil.isEmpty(merge.getVariableName()) ? merge : PhpVariableDfaState.EMPTY;
  }

  protected PhpVariableDfaState createState(PhpVariableDfaState merge, boolean ambiguousResult) {
    // When ambiguous, only the name is kept and the state becomes AMBIGUOUS, since the other
    // side's outcome may have decided the result.
    return ambiguousResult ? new PhpVariableDfaState(merge.getVariableName(), PhpDfaBasedTypeState.AMBIGUOUS) : merge;
  }

  private PhpVariableDfaState mergeInner(@NotNull PhpVariableDfaState leftOperand, @NotNull PhpVariableDfaState rightOperand,
                                         boolean ambiguousResult) {
    // An UNKNOWN side adds nothing: the other side is kept, or reduced to AMBIGUOUS when
    // ambiguous. E.g. isset($a, $x->p) false: $x->p gives EMPTY, so $a ends AMBIGUOUS.
    if (leftOperand.getState() == PhpDfaBasedTypeState.UNKNOWN) return createState(rightOperand, ambiguousResult);
    if (rightOperand.getState() == PhpDfaBasedTypeState.UNKNOWN) return createState(leftOperand, ambiguousResult);
    if (rightOperand.equals(leftOperand)) {
      return rightOperand;
    }
    if (PhpLangUtil.equalsVariableNames(leftOperand.getVariableName(), rightOperand.getVariableName())) {
      // Same variable, compared with equalsVariableNames: ambiguous merges build
      // PhpAmbiguousCompositeTypeState (either may hold), others PhpCompositeTypeState (both
      // hold).
      PhpDfaBasedTypeState state = ambiguousResult ?
                                   new PhpAmbiguousCompositeTypeState(leftOperand.getState(), rightOperand.getState()) :
                                   new PhpCompositeTypeState(leftOperand.getState(), rightOperand.getState());
      return new PhpVariableDfaState(leftOperand.getVariableName(), state);
    }
    return null;
  }

  @Override
  @NotNull
  public PhpVariableDfaState and(@NotNull final PhpVariableDfaState leftOperand, @NotNull final PhpVariableDfaState rightOperand,
                                 boolean conditionResult) {
    // `a && b` holding means both facts hold; if it failed, either part may have failed, so the
    // merge is ambiguous. E.g. `$x !== null && $x !== false` true gives a composite of strict
    // NOT_NULL and strict NOT_FALSE.
    return merge(leftOperand, rightOperand, !conditionResult);
  }

  @Override
  @NotNull
  public PhpVariableDfaState or(@NotNull final PhpVariableDfaState leftOperand, @NotNull final PhpVariableDfaState rightOperand,
                                boolean conditionResult) {
    // `a || b` holding means only that at least one fact holds, so a true result merges
    // ambiguously; a false result means both failed and merges plainly.
    return merge(leftOperand, rightOperand, conditionResult);
  }

  @Override
  @NotNull
  public PhpVariableDfaState and(@NotNull PhpVariableDfaState leftOperand, @NotNull PhpVariableDfaState rightOperand) {
    // Without an outcome the condition is treated as having held: and merges plainly.
    return and(leftOperand, rightOperand, true);
  }

  @Override
  @NotNull
  public PhpVariableDfaState or(@NotNull PhpVariableDfaState leftOperand, @NotNull PhpVariableDfaState rightOperand) {
    // Treated as held, so or merges ambiguously.
    return or(leftOperand, rightOperand, true);
  }

  @Override
  protected PhpVariableDfaState getEmpty() {
    // No fact: the shared EMPTY state.
    return PhpVariableDfaState.EMPTY;
  }
}
