/*
 * Walks the control flow backwards from a condition, tracking the state of one array element such
 * as $a['k'] rather than a plain variable. The constructor and createFromVariableName bind the
 * processor to an ArrayAccessExpression anchor. The inherited walk then calls
 * processAccessVariableInstruction and processArrayAccessInstruction for each instruction, and a
 * false return ends the walk after setState has recorded what was found. A modifying access to the
 * base variable or to the same element resets the state to UNKNOWN, unless an assignment to the
 * element lets registerStateFromAssignedValue supply a state. createProcessor and createAnalyzer
 * hand the same anchor, flags and current state to nested processors and condition analyzers.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Analyzing step back through instruction flow from given expression base on array reference, not foreground variable.
 *
 */
public class PhpPreviousArrayDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {


  /**
   * The reference serves both as the anchor for element comparisons and, through getName(), as the
   * tracked variable name passed to the superclass.
   */
  public PhpPreviousArrayDfaAnalyzerProcessor(String argumentName,
                                              @NotNull ArrayAccessExpression reference,
                                              boolean stopOnNegations,
                                              TextRange outerTextRange,
                                              PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                              boolean global) {
    super(reference.getName(), argumentName, stopOnNegations, outerTextRange, reference, currentState, global);
  }

  @Override
  protected boolean sameVariableName(CharSequence name) {
    // With no anchor every name matches; otherwise the name must equal the array name computed
    // from the anchor, and a null name never matches.
    return myAnchor == null || name != null && name.equals(PhpDfaBasedArrayAnalyzerProcessor.computeArrayName((ArrayAccessExpression)myAnchor));
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // The superclass check runs first so its own stopping conditions win; the base variable is
    // examined only if the superclass keeps walking.
    if (!super.processAccessVariableInstruction(instruction)) return false;

    PhpAccessInstruction.Access access = instruction.getAccess();
    // For an anchor like $a['k'] the value is the Variable $a; for a nested anchor like
    // $a['k']['j'] the value is an ArrayAccessExpression, so the check below does not match it.
    final PsiElement value = myAnchor != null ? ((ArrayAccessExpression)myAnchor).getValue() : null;
    if (value instanceof Variable &&
        PhpLangUtil.equalsVariableNames(((Variable)value).getName(), instruction.getVariableName()) &&
        PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, myGlobal)) {
      // Writing to the whole base variable, e.g. $a = ..., leaves any earlier fact about $a['k']
      // stale, so the state becomes UNKNOWN under the array name and the walk stops here.
      setState(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(
        PhpDfaBasedArrayAnalyzerProcessor.computeArrayName((ArrayAccessExpression)myAnchor), PhpDfaBasedTypeState.UNKNOWN, instruction));
      //current array access can't be false after this instruction due to modifying access
      return false;
    }
    return true;
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    // Only writes are handled here; reads fall through to the superclass handling below.
    if (PhpConditionAlreadyCheckedInspection.isModifyingAccess(instruction.getAccess(), myGlobal)) {
      PsiElement anchor = instruction.getAnchor();
      // Peels the written target from the outside in: for $a['k']['j'] = 1 it checks $a['k']['j'],
      // then $a['k'], then stops at $a because a Variable is not an ArrayAccessExpression.
      while (anchor instanceof ArrayAccessExpression) {
        PsiElement value = ((ArrayAccessExpression)anchor).getValue();
        // The state name comes from the tracked anchor when there is one, otherwise from the
        // written access itself.
        final ArrayAccessExpression anchorToCreateName = myAnchor != null ? (ArrayAccessExpression)myAnchor : (ArrayAccessExpression)anchor;
        if (sameElement(anchor)) {
          // The identity check on the assignment's variable makes sure this access is the target
          // being written, not part of the assigned value.
          AssignmentExpression assignment = (AssignmentExpression)PhpPsiUtil.getParentByCondition(anchor, AssignmentExpression.INSTANCEOF);
          // When registerStateFromAssignedValue reports success, its state stands and the walk
          // stops; otherwise the element falls back to UNKNOWN below.
          if (assignment != null && assignment.getVariable() == anchor &&
              registerStateFromAssignedValue(instruction, assignment.getValue(), anchorToCreateName)) {
            return false;
          }
          setState(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(
            PhpDfaBasedArrayAnalyzerProcessor.computeArrayName(anchorToCreateName), PhpDfaBasedTypeState.UNKNOWN, instruction));
          //current array access can't be false after this instruction due to modifying access
          return false;
        }
        else if (value instanceof Variable &&
                 PhpDfaBasedArrayAnalyzerProcessor.computeArrayName(((ArrayAccessExpression)anchor)) == null &&
                 PhpLangUtil.equalsVariableNames(((Variable)value).getName(), getVariableName())) {
          // Reached when a level of the written target is based directly on the tracked variable
          // but has no computable array name; such a write may have touched the tracked element,
          // so the state becomes UNKNOWN.
          setState(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(
            PhpDfaBasedArrayAnalyzerProcessor.computeArrayName(anchorToCreateName), PhpDfaBasedTypeState.UNKNOWN, instruction));
          //current array access can't be false after this instruction due to modifying access
          return false;
        }
        // Descends one level toward the base expression; a value that is not an array access ends
        // the loop.
        anchor = value;
      }
    }
    // Reached for reads and for writes that match neither the tracked element nor its base
    // variable.
    return super.processArrayAccessInstruction(instruction);
  }

  /**
   * Returns the name of the anchor's base variable, or null when there is no anchor or the base is
   * not a plain Variable; the second branch of processArrayAccessInstruction compares against this
   * name.
   */
  @Nullable
  private CharSequence getVariableName() {
    if (myAnchor == null) return null;
    Variable variable = ObjectUtils.tryCast(((ArrayAccessExpression)myAnchor).getValue(), Variable.class);
    return variable != null ? variable.getName() : null;
  }


  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    // Any array access matches when there is no anchor; otherwise the two trees must be
    // structurally equivalent, with the supplied comparator reporting every compared pair as equal
    // and comments ignored.
    return element instanceof ArrayAccessExpression && (myAnchor == null ||
                                                        PsiEquivalenceUtil
                                                          .areElementsEquivalent(element, myAnchor, (o, o2) -> 0, null, null, false));
  }

  @Override
  protected PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    // Nested processors for an inner range keep the same anchor, argument name, flags and current
    // state; only the outer range changes.
    return new PhpPreviousArrayDfaAnalyzerProcessor(myArgumentName, (ArrayAccessExpression)myAnchor, myStopOnNegations, outerRange,
                                                    myCurrentState, myGlobal);
  }

  @NotNull
  @Override
  protected PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // The condition analyzer is bound to the same anchor, so it reads conditions about this array
    // element.
    return new PhpDfaBasedArrayAnalyzerProcessor.PhpArrayDfaBaseStateConditionDFAnalyzer((ArrayAccessExpression)myAnchor, myGlobal, stopOnNegations,
                                                                                         false);
  }

  @Override
  protected CharSequence computeVariableName(PsiElement variable) {
    // Assumes the element is an ArrayAccessExpression; states are named by its computed array
    // name, not by the element's own name.
    return PhpDfaBasedArrayAnalyzerProcessor.computeArrayName((ArrayAccessExpression)variable);
  }

  /**
   * Creates new analyzer based on condition PSI element and variable name of previous state
   * @param stopOnNegations switches testing of "not" expression
   * @param global is used to switch global/__GLOBAL functions support
   */
  public static PhpPreviousArrayDfaAnalyzerProcessor createFromVariableName(String stateVariableName,
                                                                            PsiElement condition,
                                                                            boolean stopOnNegations,
                                                                            TextRange outerTextRange,
                                                                            PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                            boolean global) {
    // The state name is expected as "variable#index"; with no '#', or a '#' at position 0, the
    // method returns null, the same test that applicable uses.
    int pos = stateVariableName.indexOf('#');
    if (pos > 0) {
      String variableName = stateVariableName.substring(0, pos);
      // Only the first '#' splits the name, so "a#b#c" yields variable "a" and field "b#c".
      String fieldName = stateVariableName.substring(pos + 1);
      // Searches the condition and its descendants for the first access whose base variable and
      // index text match; for "arr#0", an outer $arr[0][1] fails the base check but its inner
      // $arr[0] matches.
      ArrayAccessExpression fieldReference =
        ContainerUtil.find(PhpPsiUtil.findChildrenNonStrict(condition, ArrayAccessExpression.class),
                                                  element -> sameValue(variableName, fieldName, element));
      return fieldReference != null ?
             new PhpPreviousArrayDfaAnalyzerProcessor(stateVariableName, fieldReference, stopOnNegations, outerTextRange, currentState,
                                                      global) : null;
    }
    return null;
  }

  private static boolean sameValue(String variableName, String indexText, ArrayAccessExpression f) {
    if (f.getValue() instanceof Variable && PhpLangUtil.equalsVariableNames(f.getValue_2().getName(), variableName)) {
      ArrayIndex index = f.getIndex();
      if (index != null) {
        PhpPsiElement value = index.getValue();
        // Index text is compared literally, so $a['k'] and $a["k"] are different fields, and an
        // access with no index or no index value never matches.
        return value != null && value.getText().equals(indexText);
      }
    }
    return false;
  }

  /**
   * Checks is this state can be analyzed by this processor
   * @param stateVariableName variable name of state
   * @return true if so
   */
  public static boolean applicable(String stateVariableName) {
    // Only the name format is checked; createFromVariableName can still return null when the
    // condition contains no matching access.
    return stateVariableName.indexOf('#') > 0;
  }
}
