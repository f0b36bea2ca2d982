/*
 * Represents a strict comparison on an expression identified by a PhpStateArgumentInfo, with a
 * flag for the negated form. Two such states are equal when their argument names match under
 * PhpLangUtil.equalsVariableNames and their polarity is the same. Coverage and exclusion first
 * consult range checks on the same name, then delegate to a PhpVariableCheckDfaBasedTypeState or
 * to a flipped copy of the other state. The two static range helpers take any
 * PhpVariableBasedTypeState, so other state types can reuse them.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState.Operand;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState;

import org.jetbrains.annotations.NotNull;

/**
 * Class Represent strict equality or identity check over variable.
 * {@code $a < 90} -> {@link PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState}
 */
public class PhpStrictVariableCheckDfaBasedTypeState extends PhpDfaBasedTypeState implements PhpVariableBasedTypeState {
  public final @NotNull PhpStateArgumentInfo myArgumentInfo;
  public final String myVariableName;
  public final boolean myNegatedCheck;

  public PhpStrictVariableCheckDfaBasedTypeState(@NotNull PhpStateArgumentInfo argumentInfo, boolean negatedCheck) {
    super("STRICT COMPARISON WITH $ " + argumentInfo.getArgumentName());
    myNegatedCheck = negatedCheck;
    // Holds the full argument name rather than the bare variable, for example "o.f" for a field,
    // so range and equality checks compare whole expression keys.
    myVariableName = argumentInfo.getArgumentName();
    myArgumentInfo = argumentInfo;
  }

  @Override
  public boolean is(PhpDfaBasedTypeState state) {
    // Matches when the base class says so, or when the other state is also a strict check on an
    // equal name with the same polarity.
    return super.is(state) ||
           state instanceof PhpStrictVariableCheckDfaBasedTypeState &&
           PhpLangUtil.equalsVariableNames(((PhpStrictVariableCheckDfaBasedTypeState)state).myVariableName, myVariableName) &&
           ((PhpStrictVariableCheckDfaBasedTypeState)state).myNegatedCheck == myNegatedCheck;
  }

  @Override
  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean startOfExpression) {
    // Range checks are consulted before any delegation.
    if (isCoveredByRangeCheck(this, state)) {
      return true;
    }
    // A positive strict check is covered whenever a positive plain variable check on the same
    // argument would be covered.
    if (!myNegatedCheck && state instanceof PhpVariableCheckDfaBasedTypeState) {
      return new PhpVariableCheckDfaBasedTypeState(myArgumentInfo, false).coveredBy(project, state, startOfExpression);
    }
    return super.coveredBy(project, state, startOfExpression);
  }

  @Override
  public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean startOfExpression) {
    if (isExcludedByRangeCheck(this, state)) {
      return true;
    }
    // When the polarities differ, the other state is flipped and coverage is tested instead. For
    // example, a positive check against a negated one becomes positive against positive, so being
    // covered means being excluded.
    if (state instanceof PhpStrictVariableCheckDfaBasedTypeState &&
        myNegatedCheck != ((PhpStrictVariableCheckDfaBasedTypeState)state).myNegatedCheck) {
      PhpStrictVariableCheckDfaBasedTypeState delegate =
        new PhpStrictVariableCheckDfaBasedTypeState(((PhpStrictVariableCheckDfaBasedTypeState)state).myArgumentInfo,
                                                    !((PhpStrictVariableCheckDfaBasedTypeState)state).myNegatedCheck);
      return coveredBy(project, delegate, startOfExpression);
    }
    // A positive strict check facing a negated plain check reuses the plain check's exclusion
    // logic on the same argument.
    if (!myNegatedCheck && state instanceof PhpVariableCheckDfaBasedTypeState && ((PhpVariableCheckDfaBasedTypeState)state).myNegatedCheck) {
      return new PhpVariableCheckDfaBasedTypeState(myArgumentInfo, myNegatedCheck).excludedBy(project, state, startOfExpression);
    }
    return super.excludedBy(project, state, startOfExpression);
  }

  public static boolean isExcludedByRangeCheck(PhpVariableBasedTypeState myState, @NotNull PhpDfaBasedTypeState state) {
    // Addition-on-variable states never take part in range reasoning.
    if (state instanceof PhpVariableCheckDfaBasedTypeState.PhpAdditionOnVariableState) {
      return false;
    }
    if (!myState.isNegated() &&
        state instanceof PhpVariableRangeCheckDfaBasedTypeState &&
        PhpLangUtil.equalsVariableNames(myState.getVariableName(), ((PhpVariableRangeCheckDfaBasedTypeState)state).myVariableName)) {
      // A positive check is excluded by a strict less-than or greater-than on the same name, but
      // not by the inclusive forms.
      return ((PhpVariableRangeCheckDfaBasedTypeState)state).myOperand == Operand.GREATER ||
             ((PhpVariableRangeCheckDfaBasedTypeState)state).myOperand == Operand.LOWER;
    }
    return false;
  }

  public static boolean isCoveredByRangeCheck(PhpVariableBasedTypeState myState, @NotNull PhpDfaBasedTypeState state) {
    if (state instanceof PhpVariableCheckDfaBasedTypeState.PhpAdditionOnVariableState) {
      return false;
    }
    if (!myState.isNegated() &&
        state instanceof PhpVariableRangeCheckDfaBasedTypeState &&
        PhpLangUtil.equalsVariableNames(myState.getVariableName(), ((PhpVariableRangeCheckDfaBasedTypeState)state).myVariableName)) {
      // A positive check is covered by an inclusive range check, meaning >= or <=, on the same
      // name.
      return ((PhpVariableRangeCheckDfaBasedTypeState)state).myOperand == Operand.GREATER_EQ ||
             ((PhpVariableRangeCheckDfaBasedTypeState)state).myOperand == Operand.LOWER_EQ;
    }
    return false;
  }


  @Override
  public @NotNull String getVariableName() {
    return myVariableName;
  }


  @Override
  public boolean isNegated() {
    return myNegatedCheck;
  }
}
