/*
 * Builds data-flow states that narrow a PHP variable's type by chaining simpler states. A
 * composite state's applyType runs its delegates in order and then a final step specific to each
 * subclass. Its coveredBy and excludedBy hold whenever the base check or any delegate's check
 * holds. The nested subclasses model three kinds of condition: a successful primitive type-check
 * call such as is_array, an instanceof test, and non-strict or strict comparison with an operand.
 * The comparison states also turn integer operands into range checks and compare operands by their
 * text, so one condition can prove another true or false along a path.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpExcludeTypeTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpOptionalCompletionTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaDelegateBasedTypeState extends PhpDfaBasedTypeState {
  /**
   * Prefix of each instanceof state's name; the class name is appended after it.
   */
  private static final String NOT_NULL_BY_INSTANCEOF = "NOT_NULL_BY_INSTANCEOF";

  /**
   * Applies NOT_NULL first and then removes scalar primitive types from the result; every
   * instanceof state uses it as a delegate.
   */
  public static final PhpDfaBasedTypeState NOT_PRIMITIVE = new PhpDfaDelegateBasedTypeState("NOT_PRIMITIVE", NOT_NULL) {
    @Override
    public PhpType applyTypeAfterDelegates(PhpType type) {
      return type.filterScalarPrimitives();
    }
  };

  /**
   * applyType runs NOT_FALSE and then NOT_NULL, and the state counts as covered or excluded
   * wherever either delegate is.
   */
  public static final PhpDfaBasedTypeState NOT_FALSE_NOT_NULL = new PhpDfaDelegateBasedTypeState("NOT_FALSE_NOT_NULL", NOT_FALSE, NOT_NULL);

  /**
   * State for a successful call to a primitive type-check function; two checkers are the same
   * state when their function names compare equal under PhpLangUtil.equalsFunctionNames.
   */
  public static class PhpNotNullByPrimitiveTypeChecker extends PhpDfaDelegateBasedTypeState {
    /**
     * is_array check; its NOT_NULL delegate is wrapped in a strict variable state instead of the
     * plain NOT_NULL that the one-argument constructor uses.
     */
    public static final PhpNotNullByPrimitiveTypeChecker IS_ARRAY_CHECK = new PhpNotNullByPrimitiveTypeChecker("is_array", new PhpStrictVariableDfaState(NOT_NULL)) {

      @Override
      public PhpType applyType(PhpType type) {
        PhpType onlyPlurals = type.filterOut(this::isNonPluralResolvedPrimitiveType);
        // When the type can't be trusted to hold an array (it has unresolved parts, intersects
        // mixed, or has no plural member at all), \array is added so the true branch still sees
        // one; otherwise the remaining plural members already describe the array.
        PhpType phpType = type.hasUnresolved() || PhpType.intersects(type, PhpType.MIXED) || !pluralExists(type)
                          ? PhpType.or(onlyPlurals, PhpType.ARRAY)
                          : onlyPlurals;
        // The narrowed type then goes through the NOT_NULL delegate and the checker's
        // after-delegate step, which filters mixed and signs unresolved members.
        return super.applyType(phpType);
      }

      private boolean pluralExists(PhpType type) {
        return ContainerUtil.exists(type.getTypes(), PhpType::isPluralType);
      }

      // A member is dropped only if it is resolved, is not mixed, array or plural, and PhpType
      // classifies it as a non-extendable primitive or a resource or number type.
      private boolean isNonPluralResolvedPrimitiveType(String t) {
        return !PhpType.isUnresolved(t) && !"\\mixed".equals(t) && !"\\array".equals(t)
               && !PhpType.isPluralType(t) && (PhpType.isNotExtendablePrimitiveType(t) || PhpType.isResourceOrNumberType(t));
      }
    };

    /**
     * Function name the check was built from; is() compares it directly rather than the display
     * name.
     */
    private final String myPrimitiveTypeCheckerName;

    public PhpNotNullByPrimitiveTypeChecker(@NotNull String primitiveTypeCheckerName) {
      this(primitiveTypeCheckerName, NOT_NULL);
    }

    public PhpNotNullByPrimitiveTypeChecker(@NotNull String primitiveTypeCheckerName, PhpDfaBasedTypeState state) {
      // The display name embeds the function, so states for different functions get different
      // names.
      super("NOT_NULL_BY_PRIMITIVE: " + primitiveTypeCheckerName, state);
      myPrimitiveTypeCheckerName = primitiveTypeCheckerName;
    }

    @Override
    public boolean coveredBy(
      Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      // A strict comparison never counts as covering a type-check call, whatever its delegates
      // say.
      if (state instanceof PhpPrimitiveTypeCheckByStrictComparison) {
        return false;
      }
      // Between two checker calls only the function matters; e.g. is_array covers is_array but not
      // is_string, and the delegates are not consulted.
      if (state instanceof PhpNotNullByPrimitiveTypeChecker) {
        return is(state);
      }
      // A strict variable state is unwrapped, so the base check and the delegates compare against
      // its inner state.
      if (state instanceof PhpStrictVariableDfaState) {
        return super.coveredBy(project, ((PhpStrictVariableDfaState)state).getDelegate(), global);
      }
      return super.coveredBy(project, state, global);
    }

    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      // Only strict variable states can exclude a checker call; any other state gives false
      // without reaching the base or the delegates.
      return state instanceof PhpStrictVariableDfaState && super.excludedBy(project, state, global);
    }

    @Override
    protected PhpType applyTypeAfterDelegates(PhpType type) {
      // Mixed is removed because the check proved a specific kind; unresolved members are then
      // signed with the optional-completion key rather than dropped, and a type with no unresolved
      // part is returned as is.
      PhpType res = super.applyTypeAfterDelegates(type).filterMixed();
      if (!res.hasUnresolved()) {
        return res;
      }
      return res.map(s -> PhpType.isUnresolved(s) ? PhpOptionalCompletionTP.TYPE_KEY.sign(s) : s);
    }

    @Override
    public boolean is(PhpDfaBasedTypeState state) {
      // Falls back to comparing function names, so two checker objects built separately for the
      // same function count as the same state.
      return super.is(state) ||
             state instanceof PhpNotNullByPrimitiveTypeChecker && PhpLangUtil.equalsFunctionNames(((PhpNotNullByPrimitiveTypeChecker)state).myPrimitiveTypeCheckerName, myPrimitiveTypeCheckerName);
    }
  }

  /**
   * State for a successful instanceof test against a class; its class name is null only when the
   * constructor is given null.
   */
  public static class PhpInstanceofTypeState extends PhpDfaDelegateBasedTypeState {

    @Nullable
    private final String myClassFqn;

    /** The state of a value known to be an instance of the class (null for no class name). */
    public static @Nullable PhpInstanceofTypeState createInstance(@NotNull Project project, @Nullable String className, boolean global) {
      // Returns null for a missing or empty name, so callers must cope with having no state;
      // otherwise the name is made fully qualified before use.
      return className == null || className.isEmpty() ? null : new PhpInstanceofTypeState(PhpLangUtil.toFQN(className));
    }

    public PhpInstanceofTypeState(@Nullable String fqn) {
      // The delegates give the base narrowing: an instance is neither false nor null, and it is
      // not a scalar primitive.
      super(NOT_NULL_BY_INSTANCEOF + ": " + fqn, NOT_FALSE_NOT_NULL, NOT_PRIMITIVE);
      myClassFqn = fqn;
    }

    @Override
    public boolean is(PhpDfaBasedTypeState state) {
      return super.is(state) || (state instanceof PhpInstanceofTypeState && sameInstanceofArgument((PhpInstanceofTypeState)state));
    }

    private boolean sameInstanceofArgument(PhpInstanceofTypeState state) {
      // Compared by PhpLangUtil.equalsClassNames rather than String.equals; either name may be
      // null.
      return PhpLangUtil.equalsClassNames(myClassFqn, state.myClassFqn);
    }

    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      // Cross-class reasoning is done only in global mode; local mode goes straight to the base
      // and delegate checks.
      if (global) {
        if (state instanceof PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState) {
          // A negated instanceof excludes this state exactly when its inner positive state would
          // cover it; e.g. instanceof Child is excluded by !instanceof Parent when Child converts
          // to Parent.
          return coveredBy(project, ((PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState)state).myState, true);
        }
        if (state instanceof PhpInstanceofTypeState) {
          String otherClassFQN = ((PhpInstanceofTypeState)state).myClassFqn;
          // Only classes that convert in neither direction are examined further; if either class
          // converts to the other, one object can satisfy both tests.
          if (myClassFqn != null && otherClassFQN != null && !convertibleFrom(project, myClassFqn, otherClassFQN)
              && !convertibleFrom(project, otherClassFQN, myClassFqn)) {
            PhpIndex index = PhpIndex.getInstance(project);
            Collection<PhpClass> myClasses = index.getAnyByFQN(myClassFqn);
            Collection<PhpClass> otherClasses = index.getAnyByFQN(otherClassFQN);
            // Both names must resolve in the index to at least one class, and none of those may be
            // an interface, because a subclass could still implement an interface. Two unrelated
            // non-interface classes can't share an instance, so the two states exclude each other.
            if (!myClasses.isEmpty() &&
                !ContainerUtil.exists(myClasses, PhpClass::isInterface) &&
                !otherClasses.isEmpty() &&
                !ContainerUtil.exists(otherClasses, PhpClass::isInterface)) {
              return true;
            }
          }
        }
      }

      return super.excludedBy(project, state, global);
    }

    @Override
    public boolean coveredBy(
      Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      if (global) {
        if (state instanceof PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState) {
          // Mirror of the excludedBy case: a negated instanceof covers this state when its inner
          // state excludes it.
          return excludedBy(project, ((PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState)state).myState, true);
        }
        if (state instanceof PhpInstanceofTypeState) {
          // Covered when this class converts to the other; e.g. instanceof Child is covered by an
          // earlier instanceof Parent, but not the reverse.
          if (myClassFqn != null && ((PhpInstanceofTypeState)state).myClassFqn != null &&
              convertibleFrom(project, myClassFqn, ((PhpInstanceofTypeState)state).myClassFqn)) {
            return true;
          }
        }
      }
      return super.coveredBy(project, state, global);
    }

    private static boolean convertibleFrom(Project project, String myClassFQN, String otherClassFQN) {
      // True when a value of the first class can be used where the second is expected, as judged
      // by PhpType.isConvertibleFrom with the project index.
      PhpType followingType = new PhpType().add(otherClassFQN);
      PhpType myType = new PhpType().add(myClassFQN);
      return followingType.isConvertibleFrom(myType, PhpIndex.getInstance(project));
    }

    @Override
    protected PhpType applyTypeAfterDelegates(PhpType type) {
      // The delegates have already removed null, false and scalars, and mixed is now dropped too.
      // With a class name, the class is added, only object types are kept, and types outside the
      // class hierarchy are excluded in a way that is aware of incomplete types; without one, the
      // filtered type is returned.
      PhpType t = super.applyTypeAfterDelegates(type).filterMixed();
      return myClassFqn != null
             ? new PhpType().add(t).add(myClassFqn).filterObject()
               .filterOutIncompleteTypesAware(new PhpExcludeTypeTP.PhpTypesOutsideClassHierarchyExclusion(myClassFqn))
             : t;
    }
  }

  /**
   * State for a non-strict comparison of a variable with an operand, negated for the inequality
   * form; its delegates come from what the operand's kind implies about nullability.
   */
  public static class PhpPrimitiveTypeCheckByComparison extends PhpDfaDelegateBasedTypeState implements PhpIntCapableComparisonState  {
    /**
     * Shared empty result for operands that imply nothing.
     */
    private static final PhpDfaBasedTypeState[] EMPTY_STATES = new PhpDfaBasedTypeState[0];
    /**
     * Primitive type names from the related type check; when two states have equal collections,
     * coveredBy and excludedBy stop early.
     */
    private final Collection<String> myPrimitiveTypeCheckerTypeFromName;
    @NotNull
    private final PsiElement myComparisonOperand;
    private final boolean myNegatedCheck;

    public PhpPrimitiveTypeCheckByComparison(Collection<String> primitiveTypeCheckerTypeFromName, @NotNull PsiElement comparisonOperand,
                                      boolean negatedCheck) {
      // The name holds the operand text, so operands written differently give differently named
      // states.
      super("COMPARISON OPERAND " + comparisonOperand.getText(),
            getDelegates(comparisonOperand, negatedCheck));
      myPrimitiveTypeCheckerTypeFromName = primitiveTypeCheckerTypeFromName;
      myComparisonOperand = comparisonOperand;
      myNegatedCheck = negatedCheck;
    }

    /**
     * True for zero or an empty string literal, the operands that null equals in a non-strict
     * comparison.
     */
    public boolean operandIsWeaklyNull() {
      return PhpDfaBaseStateConditionDFAnalyzer.isZero(myComparisonOperand) || isEmptyString(myComparisonOperand);
    }

    private static PhpDfaBasedTypeState[] getDelegates(PsiElement comparisonOperand, boolean negatedCheck) {
      // Only scalar, true and false operands that are not array creations imply anything; any
      // other operand gets no delegates.
      if ((PhpPsiUtil.isOfType(comparisonOperand, PhpElementTypes.SCALARS) || PhpLangUtil.isTrue(
        comparisonOperand) || PhpLangUtil.isFalse(comparisonOperand))
          && !(comparisonOperand instanceof ArrayCreationExpression)) {
        if (comparisonOperand instanceof StringLiteralExpression) {
          String contents = ((StringLiteralExpression)comparisonOperand).getContents();
          // The strings "0" and "0.0", and every negated string comparison, give no delegates;
          // other strings go to the numeric rule, with the empty string counted as weakly null.
          if (contents.equals("0") || contents.equals("0.0") || negatedCheck) {
            return EMPTY_STATES;
          }

          return getNullabilityForNumericOperand(comparisonOperand, contents.isEmpty());
        }
        else if (!negatedCheck && PhpDfaBaseStateConditionDFAnalyzer.isZero(comparisonOperand)) {
          // A non-negated zero wraps its nullability together with a placeholder state in an
          // ambiguous composite; e.g. before PHP 8 this holds NULL plus the placeholder, and from
          // PHP 8 on only the placeholder.
          PhpDfaBasedTypeState[] zeroNullability = getNullabilityForNumericOperand(comparisonOperand, true);
          return new PhpDfaBasedTypeState[]{
            new PhpAmbiguousCompositeTypeState(ArrayUtil.append(zeroNullability, new PhpDfaBasedTypeState("dummy")))
          };
        }
        else if (!PhpDfaBaseStateConditionDFAnalyzer.nonStrictNullValue(comparisonOperand) && !negatedCheck) {
          // A non-negated operand that is not non-strictly null gives NOT_NULL paired with a
          // placeholder named ambiguous.
          return new PhpDfaBasedTypeState[]{
            PhpNullabilityByPrimitiveTypeCheck.NOT_NULL, new PhpDfaBasedTypeState("ambiguous")
          };
        }
        else if (PhpLangUtil.isFalse(comparisonOperand)) {
          // A negated comparison with false gives NOT_FALSE_NOT_NULL here; a non-negated one gives
          // PROBABLY_FALSE.
          return new PhpDfaBasedTypeState[]{
            getNullabilityForNonStrictOperand(negatedCheck)
          };
        }
        else if (PhpLangUtil.isTrue(comparisonOperand)) {
          // true flips the negation: a negated comparison with true always lands here and gives
          // PROBABLY_FALSE.
          return new PhpDfaBasedTypeState[]{
            getNullabilityForNonStrictOperand(!negatedCheck)
          };
        }
        else {
          return EMPTY_STATES;
        }
      }
      else {
        return EMPTY_STATES;
      }
    }

    @NotNull
    private static PhpDfaBasedTypeState getNullabilityForNonStrictOperand(boolean negatedCheck) {
      return negatedCheck ? NOT_FALSE_NOT_NULL : PhpDfaBaseStateConditionDFAnalyzer.PROBABLY_FALSE;
    }

    private static PhpDfaBasedTypeState[] getNullabilityForNumericOperand(PsiElement operand, boolean weaklyConvertibleToNull) {
      PhpDfaBasedTypeState ambiguousNumericOperandNullability = weaklyConvertibleToNull
                                                                ? PhpNullabilityByPrimitiveTypeCheck.NULL
                                                                : PhpNullabilityByPrimitiveTypeCheck.NOT_NULL;
      // The state is returned only when weak nullness differs from the PHP 8 flag. E.g. an empty
      // string gives NULL before PHP 8 and nothing from PHP 8 on; a non-empty string such as "abc"
      // gives NOT_NULL from PHP 8 on and nothing before.
      return weaklyConvertibleToNull != PhpLanguageLevel
        .current(operand.getProject()).isAtLeast(PhpLanguageLevel.PHP800)
             ? new PhpDfaBasedTypeState[]{ambiguousNumericOperandNullability}
             : EMPTY_STATES;
    }

    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      // Integer operands first try the range form of equality; if that covers the state, the
      // remaining rules are skipped.
      PhpDfaDelegateBasedTypeState delegate = createRangeDelegate(this, state, myComparisonOperand);
      if (delegate != null && delegate.coveredBy(project, state, global)) {
        return true;
      }

      if (state instanceof PhpPrimitiveTypeCheckByComparison) {
        if (((PhpPrimitiveTypeCheckByComparison)state).myNegatedCheck == myNegatedCheck) {
          // With the same negation, equivalent operands mean the same condition, unless the
          // operand may have side effects and so may evaluate differently.
          if (areOperandsEquivalent(((PhpPrimitiveTypeCheckByComparison)state).myComparisonOperand, myComparisonOperand) &&
              !PhpSideEffectDetector.canContainSideEffect(myComparisonOperand, global, true)) {
            return true;
          }
          // Before PHP 8, a non-negated comparison with an empty string is covered by a
          // non-negated comparison with zero; from PHP 8 on this rule is off.
          if (!myNegatedCheck && isEmptyString(myComparisonOperand)
              && PhpDfaBaseStateConditionDFAnalyzer.isZero(((PhpPrimitiveTypeCheckByComparison)state).myComparisonOperand)
              && !PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800)) {
            return true;
          }
          // Negated counterpart: before PHP 8, a negated comparison with zero is covered by a
          // negated comparison with an empty string.
          if (myNegatedCheck && PhpDfaBaseStateConditionDFAnalyzer.isZero(myComparisonOperand)
              && isEmptyString(((PhpPrimitiveTypeCheckByComparison)state).myComparisonOperand)
              && !PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800)) {
            return true;
          }
        }
        // When the type names match and no rule above applied, the answer is false, without asking
        // the base or the delegates.
        if (isSameType(((PhpPrimitiveTypeCheckByComparison)state).myPrimitiveTypeCheckerTypeFromName)) {
          return false;
        }
      }
      if (state instanceof PhpPrimitiveTypeCheckByStrictComparison) {
        // When both checks are negated, the answer comes from the strict state's inner non-strict
        // comparison.
        if (myNegatedCheck && ((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck) {
          return coveredBy(project, ((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison(), global);
        }
        if (isSameType(((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison().myPrimitiveTypeCheckerTypeFromName)) {
          return false;
        }
      }
      return super.coveredBy(project, state, global);
    }

    private static boolean isEmptyString(PsiElement operand) {
      return operand instanceof StringLiteralExpression && ((StringLiteralExpression)operand).getContents().isEmpty();
    }

    private boolean isSameType(Collection<String> name) {
      // The whole collections are compared with equals.
      return myPrimitiveTypeCheckerTypeFromName.equals(name);
    }

    @Nullable
    public static PhpDfaDelegateBasedTypeState createRangeDelegate(PhpIntCapableComparisonState myState,
                                                                   @NotNull PhpDfaBasedTypeState state,
                                                                   PsiElement operand) {
      // Returns null when the other state is not a range check this comparison can be weighed
      // against.
      if (!isApplicable(myState, state)) {
        return null;
      }

      List<PhpRangeCheckDfaBasedTypeState> states = new ArrayList<>();
      // Equality with an integer operand becomes a pair of range checks; e.g. with operand 5 it
      // tries >= 5 and <= 5, and joins them in a composite named EQ.
      ContainerUtil.addIfNotNull(states, PhpRangeCheckDfaBasedTypeState.tryToCreate(operand, PhpTokenTypes.opGREATER_OR_EQUAL, true, true));
      ContainerUtil.addIfNotNull(states, PhpRangeCheckDfaBasedTypeState.tryToCreate(operand, PhpTokenTypes.opLESS_OR_EQUAL, true, true));
      // Negated comparisons get no range delegate, and none is built if neither range check could
      // be created.
      return myState.isNegated() || states.isEmpty() ? null
                                                     : new PhpCompositeTypeState("EQ", states.toArray(PhpDfaBasedTypeState.EMPTY_ARRAY));
    }

    private static boolean isApplicable(PhpIntCapableComparisonState myState, @NotNull PhpDfaBasedTypeState state) {
      // Applicable for a variable range check whose bound is a constant reference, or for an
      // integer range check when this comparison's operand parses as an int.
      return state instanceof PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState &&
             ((PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState)state).myArgumentInfo instanceof PhpStateArgumentInfo.PhpConstantReferenceArgumentInfo ||
             state instanceof PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState && myState.getValue() != null;
    }

    @Nullable
    @Override
    public Integer getValue() {
      return PhpDfaDelegateBasedTypeState.getValue(myComparisonOperand);
    }

    @Override
    public boolean isNegated() {
      return myNegatedCheck;
    }

    public static boolean areOperandsEquivalent(@NotNull PsiElement operand, @NotNull PsiElement otherOperand) {
      // Non-string operands are compared structurally through PSI equivalence.
      if (!(operand instanceof StringLiteralExpression) && !(otherOperand instanceof StringLiteralExpression)) {
        return PsiEquivalenceUtil.areElementsEquivalent(operand, otherOperand, null, false);
      }
      // If either side is a string, both must be strings without variable children and equal after
      // quote normalisation, so a string never matches a non-string here.
      return isStringWithoutInterpolations(operand) && isStringWithoutInterpolations(otherOperand)
             && unescapedStringContentsEquals((StringLiteralExpression)operand, (StringLiteralExpression)otherOperand);
    }

    public static boolean unescapedStringContentsEquals(StringLiteralExpression f, StringLiteralExpression s) {
      // Checks the second literal against the first one's text and quote style.
      return unescapedStringContentsEquals(s, f.getText(), f.isSingleQuote());
    }

    public static boolean unescapedStringContentsEquals(StringLiteralExpression s, String fText, boolean firstSingleQuote) {
      String sText = s.getText();
      // With the same quote style the raw texts are compared. Otherwise the first text is
      // rewritten into the other style, so 'abc' matches "abc" when that conversion succeeds; if
      // it can't be converted, the result is null and equals gives false.
      return firstSingleQuote == s.isSingleQuote() ? sText.equals(fText) : sText.equals(createTextWithChangedQuotes(fText, firstSingleQuote));
    }

    @Nullable
    private static String createTextWithChangedQuotes(String text, boolean singleQuote) {
      // Null when the text can't be carried over to the other quote style.
      return PhpStringUtil.isUnescapableText(text, singleQuote) ? PhpReplaceQuotesIntention.createTextWithChangedQuotes(text, singleQuote) : null;
    }

    public static boolean isStringWithoutInterpolations(@NotNull PsiElement operand) {
      // Any Variable child counts as an interpolation, so such strings are never treated as
      // equivalent.
      return operand instanceof StringLiteralExpression
             && PhpPsiUtil.getChildren(operand, Variable.class::isInstance).isEmpty();
    }

    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      // As in coveredBy, the range form of an integer equality is tried first.
      PhpDfaDelegateBasedTypeState delegate = createRangeDelegate(this, state, myComparisonOperand);
      if (delegate != null && delegate.excludedBy(project, state, global)) {
        return true;
      }

      // A negated check against zero or an empty string rules out strict states that are exactly
      // NULL or ALWAYS_FALSE, since null and false compare equal to those operands.
      if (myNegatedCheck && operandIsWeaklyNull()) {
        if (state instanceof PhpStrictVariableDfaState) {
          PhpDfaBasedTypeState strictDelegate = ((PhpStrictVariableDfaState)state).getDelegate();
          if (strictDelegate == NULL || strictDelegate == ALWAYS_FALSE) {
            return true;
          }
        }
      }
      if (state instanceof PhpPrimitiveTypeCheckByComparison) {
        PsiElement operand = ((PhpPrimitiveTypeCheckByComparison)state).myComparisonOperand;
        // For an empty string against zero the answer is final here: true only when this
        // comparison is non-negated and the other is negated.
        if (isEmptyString(myComparisonOperand) && PhpDfaBaseStateConditionDFAnalyzer.isZero(operand)) {
          return !myNegatedCheck && ((PhpPrimitiveTypeCheckByComparison)state).myNegatedCheck;
        }
        // Two non-negated comparisons whose operands are both strings, or both non-strings,
        // exclude each other when their static operands differ; e.g. == 1 and == 2.
        if (!myNegatedCheck && !((PhpPrimitiveTypeCheckByComparison)state).myNegatedCheck
            && operand instanceof StringLiteralExpression == myComparisonOperand instanceof StringLiteralExpression &&
            excludedBy(operand, myComparisonOperand)) {
          return true;
        }

        // A negated check is excluded by a non-negated one that covers the same check without
        // negation; e.g. != 1 is excluded by == 1.
        if (myNegatedCheck && !((PhpPrimitiveTypeCheckByComparison)state).myNegatedCheck
            && new PhpPrimitiveTypeCheckByComparison(
              myPrimitiveTypeCheckerTypeFromName, myComparisonOperand, false).coveredBy(project, state, global)) {
          return true;
        }

        if (isSameType(((PhpPrimitiveTypeCheckByComparison)state).myPrimitiveTypeCheckerTypeFromName)) {
          return false;
        }
      }
      if (state instanceof PhpPrimitiveTypeCheckByStrictComparison) {
        // Against a non-negated strict state, this negated check is excluded exactly when its
        // non-negated copy is covered by the strict state's inner comparison.
        if (myNegatedCheck && !((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck) {
          return new PhpPrimitiveTypeCheckByComparison(
            myPrimitiveTypeCheckerTypeFromName, myComparisonOperand, false).coveredBy(project, ((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison(), global);
        }
        if (isSameType(((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison().myPrimitiveTypeCheckerTypeFromName)) {
          return false;
        }
      }
      return super.excludedBy(project, state, global);
    }

    public static boolean excludedBy(PsiElement f, PsiElement s) {
      // A static constant reference's value can't be read from its text, so it never proves two
      // operands different.
      if (PhpDfaBaseStateConditionDFAnalyzer.isStaticConstantReference(f) || PhpDfaBaseStateConditionDFAnalyzer.isStaticConstantReference(s)) {
        return false;
      }
      // Excluded only when both operands are non-strings or plain strings, are not equivalent, and
      // are allowed as static values.
      return nonStringOrSimpleString(s) && nonStringOrSimpleString(f)
             && !areOperandsEquivalent(s, f) && PhpCodeValidationUtil.isAllowedAsStaticValue(f)
             && PhpCodeValidationUtil.isAllowedAsStaticValue(s);
    }

    private static boolean nonStringOrSimpleString(PsiElement operand) {
      return !(operand instanceof StringLiteralExpression) || isStringWithoutInterpolations(operand);
    }
  }

  @Nullable
  public static Integer getValue(PsiElement operand) {
    // Only NUMBER literals are read. Text that Integer.parseInt rejects, such as the hex literal
    // 0x1A or a value beyond int range like 3000000000, gives null instead of throwing.
    if (PhpPsiUtil.isOfType(operand, PhpElementTypes.NUMBER)) {
      try {
        return Integer.parseInt(operand.getText());
      }
      catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /** A comparison operand that is not in the analysed code, given as the PHP expression it reads as. */
  public interface PhpComparisonOperandDescriptor {
    /**
     * When this is null, the strict state gets no non-strict comparison delegate.
     */
    @Nullable PsiElement getOperand();
  }

  /**
   * State for a strict comparison; it narrows the type through type-check and falsiness delegates,
   * and keeps a non-strict comparison delegate only for reasoning about coverage and exclusion.
   */
  public static class PhpPrimitiveTypeCheckByStrictComparison extends PhpDfaDelegateBasedTypeState
                                                              implements PhpIntCapableComparisonState  {
    /**
     * Null when no operand is known.
     */
    private final PsiElement myComparisonOperand;
    private final boolean myNegatedCheck;

    /**
     * The operand comes from outside the analysed code (a debugger frame's value); exactValue says it
     * is the variable's own value, which is how the strict check reads its operand anyway.
     */
    public PhpPrimitiveTypeCheckByStrictComparison(@NotNull Collection<String> primitiveTypeCheckerName,
                                                   @NotNull PhpComparisonOperandDescriptor operand,
                                                   boolean negatedCheck, boolean exactValue) {
      this(primitiveTypeCheckerName, operand.getOperand(), negatedCheck);
    }

    public PhpPrimitiveTypeCheckByStrictComparison(@NotNull Collection<String> primitiveTypeCheckerName,
                                                   @Nullable PsiElement comparisonOperand,
                                                   boolean negatedCheck) {
      super("Primitive type check by strict comparison",
            getDelegates(primitiveTypeCheckerName, comparisonOperand, negatedCheck));
      myComparisonOperand = comparisonOperand;
      myNegatedCheck = negatedCheck;
    }

    private static PhpDfaBasedTypeState[] getDelegates(@NotNull Collection<String> primitiveTypeCheckerName,
                                                       @Nullable PsiElement comparisonOperand,
                                                       boolean negatedCheck) {
      // One not-null-by-type-check state per type name, in the collection's iteration order.
      List<PhpDfaBasedTypeState> delegates = ContainerUtil.map(primitiveTypeCheckerName,
                                                               PhpDfaBaseStateConditionDFAnalyzer::createNotNullByPrimitiveTypeCheckerState);
      if (comparisonOperand != null) {
        // The non-strict comparison is added only when there is an operand;
        // getPrimitiveTypeCheckByComparison finds it later.
        delegates.add(new PhpPrimitiveTypeCheckByComparison(primitiveTypeCheckerName, comparisonOperand, negatedCheck));
      }

      // Non-negated checks with a non-array operand also fix falsiness: false gives ALWAYS_FALSE,
      // a non-strictly null operand gives PROBABLY_FALSE, and anything else gives
      // NOT_FALSE_NOT_NULL; negated checks add none of these.
      if (!negatedCheck && !(comparisonOperand instanceof ArrayCreationExpression)) {
        if (PhpLangUtil.isFalse(comparisonOperand)) {
          delegates.add(ALWAYS_FALSE);
        }
        else if (PhpDfaBaseStateConditionDFAnalyzer.nonStrictNullValue(comparisonOperand)) {
          delegates.add(PhpDfaBaseStateConditionDFAnalyzer.PROBABLY_FALSE);
        }
        else {
          delegates.add(NOT_FALSE_NOT_NULL);
        }
      }

      return delegates.toArray(new PhpDfaBasedTypeState[0]);
    }

    @Override
    protected PhpType applyType(PhpType type, PhpDfaBasedTypeState[] delegates) {
      // The non-strict comparison delegate is skipped when narrowing, so only the type-check and
      // falsiness delegates shape the type.
      PhpDfaBasedTypeState[] delegatesWithoutPrimitiveTypeChecks = StreamEx.of(delegates)
              .filter(Predicate.not(PhpPrimitiveTypeCheckByComparison.class::isInstance))
              .toArray(PhpDfaBasedTypeState.class);
      return super.applyType(type, delegatesWithoutPrimitiveTypeChecks);
    }

    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      PhpDfaDelegateBasedTypeState delegate = PhpPrimitiveTypeCheckByComparison.createRangeDelegate(this, state, myComparisonOperand);
      if (delegate != null && delegate.coveredBy(project, state, global)) {
        return true;
      }

      // Null when the state was built without an operand, in which case the strict-to-strict rules
      // below are skipped.
      PhpPrimitiveTypeCheckByComparison prev = getPrimitiveTypeCheckByComparison();
      if (state instanceof PhpPrimitiveTypeCheckByStrictComparison) {
        PhpPrimitiveTypeCheckByComparison following = ((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison();
        if (prev != null && following != null) {
          // With the same negation, the same type names and a covering inner comparison, the other
          // strict check covers this one.
          if (((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck == myNegatedCheck &&
              prev.isSameType(following.myPrimitiveTypeCheckerTypeFromName) &&
              prev.coveredBy(project, following, global)) {
            return true;
          }
          // A positive strict check is covered by a negated one when the types differ or the
          // operands are provably different; e.g. === 1 against !== 2.
          if (!myNegatedCheck && ((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck && (!prev.isSameType(
            following.myPrimitiveTypeCheckerTypeFromName) || PhpPrimitiveTypeCheckByComparison.excludedBy(myComparisonOperand, following.myComparisonOperand))) {
            return true;
          }
        }
      }

      // Only non-negated checks can be covered through the inner comparison or the delegates; a
      // negated check that no rule above matched is never covered.
      if (!myNegatedCheck) {
        if (state instanceof PhpPrimitiveTypeCheckByComparison) {
          return prev != null && prev.coveredBy(project, state, global);
        }

        return super.coveredBy(project, state, global);
      }

      return false;
    }

    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      PhpDfaDelegateBasedTypeState delegate = PhpPrimitiveTypeCheckByComparison.createRangeDelegate(this, state, myComparisonOperand);
      if (delegate != null && delegate.excludedBy(project, state, global)) {
        return true;
      }

      if (state instanceof PhpPrimitiveTypeCheckByStrictComparison) {
        PhpPrimitiveTypeCheckByComparison comparison =
          ((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison();
        PhpPrimitiveTypeCheckByComparison myComparison = getPrimitiveTypeCheckByComparison();
        // Without both inner comparisons nothing can be proved, so the answer is no exclusion.
        if (comparison == null || myComparison == null) {
          return false;
        }
        PsiElement operand = comparison.myComparisonOperand;

        PsiElement myOperand = myComparison.myComparisonOperand;
        // A copy of the other comparison using this state's operand, to ask whether the two
        // operands agree under the other's type names and negation.
        PhpPrimitiveTypeCheckByComparison followingComparison = new PhpPrimitiveTypeCheckByComparison(
          comparison.myPrimitiveTypeCheckerTypeFromName, myOperand, comparison.myNegatedCheck);
        // Opposite negation with agreeing operands and type names gives exclusion; e.g. === 1
        // against !== 1.
        if (myNegatedCheck != ((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck
            && followingComparison.isSameType(myComparison.myPrimitiveTypeCheckerTypeFromName)
            && followingComparison.coveredBy(project, comparison, global)) {
          return true;
        }
        // Two positive strict checks with provably different operands exclude each other; e.g. ===
        // 1 and === 2.
        if (!myNegatedCheck && !((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck
            && PhpPrimitiveTypeCheckByComparison.excludedBy(operand, myOperand)) {
          return true;
        }
        return false;
      }

      // Against other states only a positive check defers to the base and the delegates; a negated
      // one is never excluded there.
      return !myNegatedCheck && super.excludedBy(project, state, global);
    }

    public PhpPrimitiveTypeCheckByComparison getPrimitiveTypeCheckByComparison() {
      // Null when there is no comparison delegate, that is, when the state was built without an
      // operand.
      return StreamEx.of(myDelegates).select(PhpPrimitiveTypeCheckByComparison.class).findAny().orElse(null);
    }

    @Nullable
    @Override
    public Integer getValue() {
      return PhpDfaDelegateBasedTypeState.getValue(myComparisonOperand);
    }

    @Override
    public boolean isNegated() {
      return myNegatedCheck;
    }
  }

  /**
   * Ordered delegates: applyType folds the type through them in this order, and coveredBy and
   * excludedBy try each one; subclasses read this array directly. The array passed to the
   * constructor is stored without copying.
   */
  protected final PhpDfaBasedTypeState[] myDelegates;

  public PhpDfaDelegateBasedTypeState(@NotNull String name, PhpDfaBasedTypeState... delegates) {
    super(name);
    myDelegates = delegates;
  }

  @Override
  public PhpType applyType(PhpType type) {
    return applyType(type, myDelegates);
  }

  /**
   * Each delegate narrows the previous delegate's result, and applyTypeAfterDelegates runs last;
   * e.g. NOT_PRIMITIVE applies NOT_NULL before it filters out scalars.
   */
  protected PhpType applyType(PhpType type, PhpDfaBasedTypeState[] delegates) {
    for (PhpDfaBasedTypeState delegate : delegates) {
      type = delegate.applyType(type);
    }
    return applyTypeAfterDelegates(type);
  }

  @Override
  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    // True if the base check or any single delegate holds; an empty delegate array leaves only the
    // base check.
    return super.coveredBy(project, state, global) ||
           Arrays.stream(myDelegates).anyMatch(t -> t.coveredBy(project, state, global));
  }

  @Override
  public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    return super.excludedBy(project, state, global) ||
           Arrays.stream(myDelegates).anyMatch(t -> t.excludedBy(project, state, global));
  }

  /**
   * Hook for subclasses; by default the delegates' result is returned unchanged.
   */
  protected PhpType applyTypeAfterDelegates(PhpType type) {
    return type;
  }

  /**
   * Each call gives a fresh stream over the same stored array.
   */
  public Stream<PhpDfaBasedTypeState> delegates() {
    return Arrays.stream(myDelegates);
  }
}
