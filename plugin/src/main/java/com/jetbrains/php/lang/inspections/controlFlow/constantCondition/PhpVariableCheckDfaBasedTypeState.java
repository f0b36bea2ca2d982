/*
 * Models a data-flow condition that compares a value with a PHP variable, negated or not, and
 * decides when two such conditions imply or contradict each other. tryToCreateState is the entry
 * point. A plain variable operand becomes this state or its strict counterpart. A sum or
 * difference of a variable and a non-zero integer literal becomes a PhpAdditionOnVariableState
 * range state instead. coveredBy and excludedBy first try the range-check helpers of
 * PhpStrictVariableCheckDfaBasedTypeState. They then rebuild strict or oppositely negated states
 * as non-strict states and ask coveredBy again, falling back to the superclass.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableCheckDfaBasedTypeState extends PhpDfaBasedTypeState implements PhpVariableBasedTypeState {

  @NotNull
  public final PhpStateArgumentInfo myArgumentInfo;
  public final boolean myNegatedCheck;
  public final String myVariableName;

  public PhpVariableCheckDfaBasedTypeState(@NotNull PhpStateArgumentInfo argumentInfo, boolean negatedCheck) {
    super("COMPARISON WITH $" + argumentInfo.getArgumentName());
    myNegatedCheck = negatedCheck;
    myVariableName = argumentInfo.getArgumentName();
    myArgumentInfo = argumentInfo;
  }

  @Override
  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    if (PhpStrictVariableCheckDfaBasedTypeState.isCoveredByRangeCheck(this, state)) {
      return true;
    }

    // A negated check is tested against a strict check by rebuilding that check as a non-strict
    // state with the same argument and negation, then asking coveredBy again.
    if (myNegatedCheck && state instanceof PhpStrictVariableCheckDfaBasedTypeState) {
      PhpStrictVariableCheckDfaBasedTypeState strictState = (PhpStrictVariableCheckDfaBasedTypeState)state;
      return coveredBy(project, new PhpVariableCheckDfaBasedTypeState(strictState.myArgumentInfo, strictState.myNegatedCheck), global);
    }
    return super.coveredBy(project, state, global);
  }

  @Override
  public boolean is(PhpDfaBasedTypeState state) {
    // Besides the superclass match, two checks of this kind are the same when PhpLangUtil treats
    // their variable names as equal and their negations agree; the rest of the argument info is
    // not compared.
    return super.is(state)
           || state instanceof PhpVariableCheckDfaBasedTypeState
              && PhpLangUtil.equalsVariableNames(myVariableName, ((PhpVariableCheckDfaBasedTypeState)state).myVariableName)
              && ((PhpVariableCheckDfaBasedTypeState)state).myNegatedCheck == myNegatedCheck;
  }

  @Override
  public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    if (PhpStrictVariableCheckDfaBasedTypeState.isExcludedByRangeCheck(this, state)) {
      return true;
    }

    // With opposite negations, the other check is flipped and coverage is asked instead: a
    // non-negated check on $a against a negated check on $a becomes this check against a
    // non-negated $a check, and coverage by it means the two contradict.
    if (state instanceof PhpVariableCheckDfaBasedTypeState &&
        myNegatedCheck != ((PhpVariableCheckDfaBasedTypeState)state).myNegatedCheck) {
      PhpVariableCheckDfaBasedTypeState delegate =
        new PhpVariableCheckDfaBasedTypeState(((PhpVariableCheckDfaBasedTypeState)state).myArgumentInfo,
                                              !((PhpVariableCheckDfaBasedTypeState)state).myNegatedCheck);

      if (coveredBy(project, delegate, global)) {
        return true;
      }
    }

    // A negated check against a non-negated strict check is decided only by whether the negated
    // non-strict form of that check covers this one; the superclass is not asked in this case.
    if (myNegatedCheck && state instanceof PhpStrictVariableCheckDfaBasedTypeState
        && !((PhpStrictVariableCheckDfaBasedTypeState)state).myNegatedCheck) {
      PhpVariableCheckDfaBasedTypeState delegate =
        new PhpVariableCheckDfaBasedTypeState(((PhpStrictVariableCheckDfaBasedTypeState)state).myArgumentInfo,
                                              !((PhpStrictVariableCheckDfaBasedTypeState)state).myNegatedCheck);
      return coveredBy(project, delegate, global);
    }

    return super.excludedBy(project, state, global);
  }

  @NotNull
  @Override
  public String getVariableName() {
    return myVariableName;
  }

  @Override
  public boolean isNegated() {
    return myNegatedCheck;
  }

  @Nullable
  public static PhpDfaBasedTypeState tryToCreateState(PsiElement argument, boolean negatedCheck, boolean strict, boolean global) {
    if (argument instanceof BinaryExpression) {
      return createFromArithmeticOperands((BinaryExpression)argument, negatedCheck, global);
    }

    PhpStateArgumentInfo argumentInfo = PhpStateArgumentInfo.tryCreateInfo(argument, global);
    if (argumentInfo != null) {
      return strict
             ? new PhpStrictVariableCheckDfaBasedTypeState(argumentInfo, negatedCheck)
             : new PhpVariableCheckDfaBasedTypeState(argumentInfo, negatedCheck);
    }

    return null;
  }

  /**
   * Builds a range state from an addition or subtraction of a non-zero number literal and a variable.
   */
  @Nullable
  private static PhpDfaBasedTypeState createFromArithmeticOperands(BinaryExpression argument, boolean negatedCheck, boolean global) {
    PsiElement left = argument.getLeftOperand();
    PsiElement right = argument.getRightOperand();
    PsiElement numberElement = isNumber(left) ? left : isNumber(right) ? right : null;
    if (numberElement == null) {
      return null;
    }

    PsiElement varArgument = numberElement == left ? right : left;
    final IElementType type = argument.getOperationType();
    // With the literal on the left, only commutative forms are kept: "3 + $a" passes, but "3 - $a"
    // is rejected because there the variable's sign flips rather than shifting by a fixed amount.
    if (varArgument != left && (type == PhpTokenTypes.opMINUS || type == PhpTokenTypes.opDIV || type == PhpTokenTypes.opREM)) {
      return null;
    }

    // Text that does not parse as an int, such as a float literal, yields the default 0 and is
    // dropped along with a literal zero, which would not shift the variable.
    final int number = StringUtil.parseInt(numberElement.getText(), 0);
    if (number == 0) {
      return null;
    }

    PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(varArgument, global);
    if (info == null) {
      return null;
    }

    // Multiplication and the other operators with the literal on the right are rejected only here,
    // after the variable info has been built.
    if (type != PhpTokenTypes.opPLUS && type != PhpTokenTypes.opMINUS) {
      return null;
    }

    // The direction follows the sign of the effective shift: "$a + 3" and "$a - -2" give GREATER,
    // while "$a - 3" and "$a + -2" give LOWER; a negated check inverts it. The stored diff is the
    // literal as written, so 3 for both "$a + 3" and "$a - 3".
    final boolean positiveDiff = (number > 0) == (type == PhpTokenTypes.opPLUS);
    final PhpRangeCheckDfaBasedTypeState.Operand operand =
      positiveDiff ? PhpRangeCheckDfaBasedTypeState.Operand.GREATER : PhpRangeCheckDfaBasedTypeState.Operand.LOWER;

    return new PhpAdditionOnVariableState(negatedCheck ? operand.invert() : operand, info, number, negatedCheck);
  }

  private static boolean isNumber(PsiElement element) {
    // Accepts a NUMBER element or a unary minus applied directly to one, so "-5" counts but "-(5)"
    // and "+5" do not.
    return PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER) ||
           element instanceof UnaryExpression &&
           PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PhpTokenTypes.opMINUS) &&
           PhpPsiUtil.isOfType(((UnaryExpression)element).getValue(), PhpElementTypes.NUMBER);
  }

  public static class PhpAdditionOnVariableState extends PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState {
    private final int myDiff;
    public final boolean myNegatedCheck;

    public PhpAdditionOnVariableState(PhpRangeCheckDfaBasedTypeState.Operand operand, PhpStateArgumentInfo argumentInfo, int diff, boolean negatedCheck) {
      super(operand, argumentInfo);
      myDiff = diff;
      myNegatedCheck = negatedCheck;
    }

    @Override
    public boolean is(PhpDfaBasedTypeState state) {
      // Two addition states match only when comparable and equal in both direction and literal; a
      // negated addition state matches no other kind of state, while a non-negated one matches
      // whatever isSameRange accepts.
      if (state instanceof PhpAdditionOnVariableState) {
        return isComparable((PhpRangeCheckDfaBasedTypeState)state)
               && myOperand == ((PhpAdditionOnVariableState)state).myOperand && myDiff == ((PhpAdditionOnVariableState)state).myDiff;
      }

      return !myNegatedCheck && isSameRange(state);
    }

    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      // Against another addition state, exclusion holds when exactly one of direction and literal
      // differs. "$a + 1" is excluded by "$a + 2" (both GREATER) and by a negated "$a + 1" (LOWER,
      // same literal). Identical states, or ones that differ in both, are not excluded.
      if (state instanceof PhpAdditionOnVariableState) {
        return isComparable((PhpRangeCheckDfaBasedTypeState)state) &&
               (myOperand == ((PhpAdditionOnVariableState)state).myOperand && myDiff != ((PhpAdditionOnVariableState)state).myDiff ||
                myOperand != ((PhpAdditionOnVariableState)state).myOperand && myDiff == ((PhpAdditionOnVariableState)state).myDiff);
      }

      // A negated addition state is never excluded by another range state.
      if (myNegatedCheck && state instanceof PhpRangeCheckDfaBasedTypeState) {
        return false;
      }

      return super.excludedBy(project, state, global);
    }
  }
}
