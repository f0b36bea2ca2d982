/*
 * Models data-flow facts of the form "value OP bound", where the bound is an integer literal or a
 * variable, and decides whether one such fact implies (covered) or contradicts (excluded) another.
 * tryToCreate builds a fact from the right side of a comparison. When the branch result is false,
 * it swaps the operator token for its inverted one. coveredBy and excludedBy first compare the
 * operators and bounds of comparable facts. The subclasses then add checks against int-capable
 * comparison states and variable-based states, and anything still undecided falls back to the base
 * type-state logic. Two helpers also build predicates that report whether an instruction touches a
 * named field or array.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpIntCapableComparisonState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array.PhpDfaBasedArrayAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field.PhpDfaBasedFieldAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.dfa.PhpArrayEmptinessConditionDfaAnalyzer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Support case like:
 * {@snippet :
 *     function test($a, $b) {
 *       if ($a > 0) {
 *         if ($a + $b < 0) {
 *            return $a + $b;
 *         }
 *       }
 *     }
 * }
 *
 */
public abstract class PhpRangeCheckDfaBasedTypeState extends PhpDfaBasedTypeState {
  /**
   * Comparison operator of this fact; the coverage and exclusion rules pair it with the result of
   * compare.
   */
  protected final @NotNull Operand myOperand;

  public PhpRangeCheckDfaBasedTypeState(Operand operand, String value) {
    // For operand GREATER and value "5" the base name becomes "COMPARISON GREATER with 5".
    super("COMPARISON " + operand.name() + " with " + value);
    myOperand = operand;
  }

  /**
   * compare may only be called once this returns true; the integer subclass throws
   * IllegalArgumentException for any other state type.
   */
  public abstract boolean isComparable(PhpRangeCheckDfaBasedTypeState state);

  /**
   * @return -1 means that's value on the left is less than value on the right. Also: 0 means equals, 1 means greater
   */
  public abstract int compare(PhpRangeCheckDfaBasedTypeState state);

  /**
   * Returns null when the operator is not one of the four Operand tokens, or when the right side
   * is neither argument-like nor an integer literal that parses. A false result means the fact
   * holds on the negative branch, so the token is replaced by
   * PhpArrayEmptinessConditionDfaAnalyzer.invert of it before lookup.
   */
  public @Nullable static PhpRangeCheckDfaBasedTypeState tryToCreate(PsiElement right,
                                                                     IElementType operandType,
                                                                     boolean result, boolean global) {
    IElementType normalizedOperand = result ? operandType : PhpArrayEmptinessConditionDfaAnalyzer.invert(operandType);

    // Token types are matched by reference equality against each Operand's myTokenType.
    Operand operand = ContainerUtil.find(Operand.values(), o -> o.myTokenType == normalizedOperand);
    if (operand == null) {
      return null;
    }

    // An argument-like right side takes priority, so a number is only tried when tryCreateInfo
    // yields null.
    PhpStateArgumentInfo encodedName = PhpStateArgumentInfo.tryCreateInfo(right, global);
    if (encodedName != null) {
      return new PhpVariableRangeCheckDfaBasedTypeState(operand, encodedName);
    }

    if (PhpPsiUtil.isOfType(right, PhpElementTypes.NUMBER)) {
      // Literal text that Integer.parseInt rejects, such as "0x1F", "1.5" or a value beyond int
      // range, gives null rather than a state.
      try {
        int value = Integer.parseInt(right.getText());
        return new PhpIntRangeCheckDfaBasedTypeState(operand, value);
      }
      catch (NumberFormatException e) {
        return null;
      }
    }

    return null;
  }

  /**
   * Returns true when this fact implies the given one. For example, "> 5" is covered by ">= 3"
   * because compare gives 1, which is >= 0.
   */
  @Override
  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    PhpRangeCheckDfaBasedTypeState followingState = ObjectUtils.tryCast(state, PhpRangeCheckDfaBasedTypeState.class);
    // Addition-on-variable states are never treated as implied here; they go straight to the base
    // check.
    if (followingState != null && isComparable(followingState) && !(followingState instanceof PhpVariableCheckDfaBasedTypeState.PhpAdditionOnVariableState)) {
      Operand operand = ((PhpRangeCheckDfaBasedTypeState)state).myOperand;

      if (myOperand == Operand.GREATER && (operand == Operand.GREATER_EQ || operand == Operand.GREATER) && compare(followingState) >= 0) {
        return true;
      }

      // Non-strict against any lower bound needs a strictly larger value: ">= 5" implies "> 4",
      // but ">= 5" versus ">= 5" gives compare 0 and is left to the base class.
      if (myOperand == Operand.GREATER_EQ && (operand == Operand.GREATER || operand == Operand.GREATER_EQ) && compare(followingState) > 0) {
        return true;
      }

      // Mirror of the GREATER rule: "< 3" implies "<= 7" since compare gives -1.
      if (myOperand == Operand.LOWER && (operand == Operand.LOWER_EQ || operand == Operand.LOWER) && compare(followingState) <= 0) {
        return true;
      }

      if (myOperand == Operand.LOWER_EQ && (operand == Operand.LOWER || operand == Operand.LOWER_EQ) && compare(followingState) < 0) {
        return true;
      }
    }

    return super.coveredBy(project, state, global);
  }

  /**
   * Returns true when both facts cannot hold together. For example, "> 5" against "<= 5" gives
   * compare 0, which is >= 0, so it is excluded.
   */
  @Override
  public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    PhpRangeCheckDfaBasedTypeState followingState = ObjectUtils.tryCast(state, PhpRangeCheckDfaBasedTypeState.class);
    if (followingState != null && isComparable(followingState)) {
      // An addition-on-variable state takes part only when its check is not negated.
      if (!(followingState instanceof PhpVariableCheckDfaBasedTypeState.PhpAdditionOnVariableState) ||
          !((PhpVariableCheckDfaBasedTypeState.PhpAdditionOnVariableState)followingState).myNegatedCheck) {
        Operand operand = ((PhpRangeCheckDfaBasedTypeState)state).myOperand;

        if (myOperand == Operand.GREATER && (operand == Operand.LOWER || operand == Operand.LOWER_EQ) && compare(followingState) >= 0) {
          return true;
        }

        if (myOperand == Operand.GREATER_EQ) {
          // ">= 5" contradicts "< 5" at equal bounds, but only contradicts "<= 4" or lower,
          // because ">= 5" and "<= 5" share the value 5.
          if (operand == Operand.LOWER && compare(followingState) >= 0) return true;
          if (operand == Operand.LOWER_EQ && compare(followingState) > 0) return true;
        }

        if (myOperand == Operand.LOWER && (operand == Operand.GREATER || operand == Operand.GREATER_EQ) && compare(followingState) <= 0) {
          return true;
        }

        if (myOperand == Operand.LOWER_EQ) {
          if (operand == Operand.GREATER && compare(followingState) <= 0) return true;
          if (operand == Operand.GREATER_EQ && compare(followingState) < 0) return true;
        }
      }
    }

    return super.excludedBy(project, state, global);
  }

  /**
   * Addition-on-variable states are never equal to a range fact, even if the operand and bound
   * match.
   */
  @Override
  public boolean is(PhpDfaBasedTypeState state) {
    return !(state instanceof PhpVariableCheckDfaBasedTypeState.PhpAdditionOnVariableState) && isSameRange(state);
  }

  /**
   * Same operand, comparable kinds and compare == 0. For variable facts, compare is always 0, so
   * this reduces to the same operand and the same variable name.
   */
  protected boolean isSameRange(PhpDfaBasedTypeState state) {
    return state instanceof PhpRangeCheckDfaBasedTypeState &&
           ((PhpRangeCheckDfaBasedTypeState)state).myOperand == myOperand &&
           isComparable(((PhpRangeCheckDfaBasedTypeState)state)) &&
           compare((PhpRangeCheckDfaBasedTypeState)state) == 0;
  }

  /**
   * Fact whose bound is a fixed int parsed from a numeric literal.
   */
  public static class PhpIntRangeCheckDfaBasedTypeState extends PhpRangeCheckDfaBasedTypeState {
    private final int myValue;

    public PhpIntRangeCheckDfaBasedTypeState(Operand operand, int value) {
      super(operand, String.valueOf(value));
      myValue = value;
    }

    @Override
    public boolean isComparable(PhpRangeCheckDfaBasedTypeState state) {
      return state instanceof PhpIntRangeCheckDfaBasedTypeState;
    }

    @Override
    public int compare(PhpRangeCheckDfaBasedTypeState state) {
      if (!(state instanceof PhpIntRangeCheckDfaBasedTypeState)) {
        throw new IllegalArgumentException(state.getClass().getName());
      }
      return Integer.compare(myValue, ((PhpIntRangeCheckDfaBasedTypeState)state).myValue);
    }

    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      // A negated comparison is implied when its positive form contradicts this range. For this "<
      // 3" and a comparison value of 5, 5 >= 3 holds, so the method returns true.
      if (state instanceof PhpIntCapableComparisonState && ((PhpIntCapableComparisonState)state).isNegated() &&
          excludedBy(((PhpIntCapableComparisonState)state), false)) {
        return true;
      }
      return super.coveredBy(project, state, global);
    }

    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      // Only a non-negated comparison can exclude this range; the helper returns false for negated
      // input.
      if (state instanceof PhpIntCapableComparisonState && excludedBy(((PhpIntCapableComparisonState)state), ((PhpIntCapableComparisonState)state).isNegated())) {
        return true;
      }
      return super.excludedBy(project, state, global);
    }

    /**
     * Returns false when the comparison has no integer value. Example: for ">= 4" with value 3, 3
     * < 4, so it is excluded.
     */
    private boolean excludedBy(PhpIntCapableComparisonState state, boolean negated) {
      if (!negated) {
        Integer value = state.getValue();
        return value != null &&
               ((myOperand == Operand.LOWER && value >= myValue) ||
                (myOperand == Operand.LOWER_EQ && value > myValue) ||

                (myOperand == Operand.GREATER && value <= myValue) ||
                (myOperand == Operand.GREATER_EQ && value < myValue));
      }
      return false;
    }
  }

  /**
   * Fact whose bound is another variable or argument, described by PhpStateArgumentInfo.
   */
  public static class PhpVariableRangeCheckDfaBasedTypeState extends PhpRangeCheckDfaBasedTypeState {
    public final @NotNull PhpStateArgumentInfo myArgumentInfo;
    public final @NotNull String myVariableName;

    public PhpVariableRangeCheckDfaBasedTypeState(Operand operand, PhpStateArgumentInfo argumentInfo) {
      super(operand, argumentInfo.getArgumentName());
      myVariableName = argumentInfo.getArgumentName();
      myArgumentInfo = argumentInfo;
    }

    @Override
    public boolean isComparable(PhpRangeCheckDfaBasedTypeState state) {
      // Only facts about the same variable name, as judged by equalsVariableNames, can be
      // compared.
      return state instanceof PhpVariableRangeCheckDfaBasedTypeState &&
             PhpLangUtil.equalsVariableNames(myVariableName, ((PhpVariableRangeCheckDfaBasedTypeState)state).myVariableName);
    }

    @Override
    public int compare(PhpRangeCheckDfaBasedTypeState state) {
      // Bounds of comparable variable facts count as equal, so coverage depends only on operators:
      // "> $b" covers "> $b" and ">= $b", while ">= $b" is never covered by these rules.
      return 0;
    }

    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      if (state instanceof PhpVariableBasedTypeState && excludedBy(((PhpVariableBasedTypeState)state), ((PhpVariableBasedTypeState)state).isNegated())) {
        return true;
      }

      return super.excludedBy(project, state, global);
    }

    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      if (state instanceof PhpVariableBasedTypeState) {
        // The negated variable state is implied when its positive form would contradict this fact.
        if (((PhpVariableBasedTypeState)state).isNegated() && excludedBy(((PhpVariableBasedTypeState)state), false)) {
          return true;
        }
      }
      return super.coveredBy(project, state, global);
    }

    private boolean excludedBy(PhpVariableBasedTypeState state, boolean negated) {
      // Only strict operators count: "$x > $b" excludes a non-negated variable-based state on $b,
      // but "$x >= $b" does not.
      return !negated &&
             PhpLangUtil.equalsVariableNames(state.getVariableName(), myVariableName) &&
             ((myOperand == Operand.GREATER) || (myOperand == Operand.LOWER));
    }

    /**
     * Builds a predicate that is true for a field access whose computed name equals fullName. It
     * is also true for a method call on the variable named variableName that may have side
     * effects. A null fullName never matches a field name.
     */
    public static @NotNull Function<PhpInstruction, Boolean> createFieldNameDependency(@Nullable String variableName,
                                                                                       @Nullable String fullName) {
      Function<PhpInstruction, Boolean> value = i -> {
        if (i instanceof PhpAccessFieldByVariableInstruction) {
          FieldReference fieldReference = ((PhpAccessFieldByVariableInstruction)i).getFieldReference();
          if (fieldReference != null) {
            String currentFieldName = PhpDfaBasedFieldAnalyzerProcessor.computeFieldName(fieldReference);
            return currentFieldName != null && currentFieldName.equals(fullName);
          }
        }
        else if (i instanceof PhpCallInstruction) {
          FunctionReference reference = ((PhpCallInstruction)i).getFunctionReference();
          if (reference instanceof MethodReference) {
            PhpExpression classReference = ((MethodReference)reference).getClassReference();
            if (classReference instanceof Variable && PhpLangUtil.equalsVariableNames(variableName, classReference.getName())) {
              return PhpSideEffectDetector.canContainSideEffect(reference);
            }
          }
        }
        return false;
      };
      return value;
    }

    /**
     * Builds a predicate over array-access instructions. It walks from the anchor through
     * getValue_2, so $a['x']['y'] visits $a['x']['y'], then $a['x'], and stops at $a.
     */
    public static @NotNull Function<PhpInstruction, Boolean> createArrayNameDependency(@Nullable String variableName,
                                                                                       @Nullable String fullName) {
      Function<PhpInstruction, Boolean> value = i -> {
        if (i instanceof PhpArrayAccessInstruction) {
          PsiElement anchor = i.getAnchor();
          while (anchor instanceof ArrayAccessExpression) {
            PhpPsiElement value2 = ((ArrayAccessExpression)anchor).getValue_2();
            String arrayName = PhpDfaBasedArrayAnalyzerProcessor.computeArrayName(((ArrayAccessExpression)anchor));
            // && binds tighter than ||: a level matches when its computed name equals fullName, or
            // when no name was computed and the accessed value is a Variable named variableName.
            if (arrayName != null && arrayName.equals(fullName) ||
                arrayName == null &&
                value2 instanceof Variable &&
                PhpLangUtil.equalsVariableNames(variableName, value2.getName())) {
              return true;
            }
            anchor = value2;
          }
        }
        return false;
      };
      return value;
    }
  }

  /**
   * The four PHP comparison tokens that a range fact can carry; tryToCreate and invert look them
   * up by token identity.
   */
  public enum Operand {
    GREATER(PhpTokenTypes.opGREATER),
    GREATER_EQ(PhpTokenTypes.opGREATER_OR_EQUAL),

    LOWER(PhpTokenTypes.opLESS),
    LOWER_EQ(PhpTokenTypes.opLESS_OR_EQUAL);

    public final @NotNull IElementType myTokenType;

    Operand(IElementType tokenType) {
      myTokenType = tokenType;
    }

    /**
     * Returns the Operand whose token equals the inverted token from
     * PhpArrayEmptinessConditionDfaAnalyzer.
     */
    public @NotNull Operand invert() {
      IElementType invert = PhpArrayEmptinessConditionDfaAnalyzer.invert(myTokenType);
      return ContainerUtil.find(values(), o -> o.myTokenType == invert);
    }
  }
}
