/*
 * Tracks the type state of a single field access such as $obj->prop through control-flow
 * instructions, with states keyed by the "variable.field" name from
 * PhpDfaBasedFieldAnalyzerProcessor.computeFieldName. The instruction handlers end the walk by
 * returning false and set the state to UNKNOWN when the receiver variable is accessed, when a
 * method is called on that same variable, or when the field itself is written and no state can be
 * derived from the assigned value. createProcessor and createAnalyzer make nested processors and
 * analyzers field-aware as well. createFromVariableName and applicable turn a stored
 * "variable.field" name back into a processor by finding a matching field access inside a
 * condition.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPreviousFieldDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {

  public PhpPreviousFieldDfaAnalyzerProcessor(String argumentName,
                                              @NotNull FieldReference reference,
                                              boolean stopOnNegations,
                                              TextRange outerTextRange,
                                              PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                              boolean global) {
    // The base receives the field's bare name from reference.getName(), not the "variable.field"
    // key; name comparisons go through sameVariableName instead.
    super(reference.getName(), argumentName, stopOnNegations, outerTextRange, reference, currentState, global);
  }

  @Override
  protected boolean sameVariableName(CharSequence name) {
    // Unlike the sibling processor, a null name is rejected here instead of being passed to
    // equals.
    return myAnchor == null || name != null && name.equals(PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)myAnchor));
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // The base handling runs first; if it already ends the walk, this override adds nothing.
    if (!super.processAccessVariableInstruction(instruction)) {
      return false;
    }
    final PhpAccessInstruction.Access access = instruction.getAccess();
    // Null when there is no anchor, so the check below fails and the instruction is let through.
    final PhpExpression classReference = myAnchor != null ? ((FieldReference)myAnchor).getClassReference() : null;

    // Example: for the anchor $obj->p, a write to $obj, or a read or read-by-reference of it, ends
    // the walk with state "obj.p" set to UNKNOWN, since such an access is taken as a point past
    // which the field's earlier state cannot be relied on.
    if (classReference instanceof Variable &&
        PhpLangUtil.equalsVariableNames(classReference.getName(), instruction.getVariableName()) &&
        (PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, myGlobal) ||
         access instanceof PhpAccessInstruction.ReadOrReadRefAccess)) {

      setState(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)myAnchor),
                                                                                     PhpDfaBasedTypeState.UNKNOWN,
                                                                                     instruction));
      // Returning false stops processing at this instruction, so the UNKNOWN state just set is the
      // one kept.
      return false;
    }

    return true;
  }

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {

    final FunctionReference reference = instruction.getFunctionReference();
    // Non-null only when the anchor's receiver is a plain variable, because the name comparison
    // below needs a Variable.
    final Variable myClassReference =
      myAnchor != null ? ObjectUtils.tryCast(((FieldReference)myAnchor).getClassReference(), Variable.class) : null;

    if (reference instanceof MethodReference) {
      final PhpExpression classReference = ((MethodReference)reference).getClassReference();

      // A method call on the same receiver, e.g. $obj->reset() for the anchor $obj->p, is treated
      // as possibly changing the field, so its state becomes UNKNOWN.
      if (myClassReference != null &&
          classReference instanceof Variable &&
          PhpLangUtil.equalsVariableNames(classReference.getName(), myClassReference.getName())) {

        setState(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)myAnchor),
                                                                                       PhpDfaBasedTypeState.UNKNOWN,
                                                                                       instruction));
        return false;
      }
    }

    // Calls on other receivers and plain function calls are left to the base handling.
    return super.processPhpCallInstruction(instruction);
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
    final PhpAccessInstruction.Access access = instruction.getAccess();

    // Only writes to an access equivalent to the anchor are handled here; reads and other fields
    // fall through to the base.
    if (PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, myGlobal) && sameElement(instruction.getAnchor())) {
      final AssignmentExpression assignment =
        PhpPsiUtil.getParentByCondition(instruction.getAnchor(), AssignmentExpression.INSTANCEOF);

      // The identity check requires the field to be the assignment's target, as in $obj->p = 5,
      // not merely somewhere inside the assigned value.
      if (assignment != null && assignment.getVariable() == instruction.getAnchor()) {
        final PhpPsiElement value = assignment.getValue();

        // When registerStateFromAssignedValue can derive a state from the value it records it, and
        // the walk stops here.
        if (registerStateFromAssignedValue(instruction, value, instruction.getAnchor())) {
          return false;
        }
      }

      // Any other write to the field, including an assignment whose value gives no state, leaves
      // the field UNKNOWN.
      setState(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)myAnchor),
                                                                                     PhpDfaBasedTypeState.UNKNOWN,
                                                                                     instruction));
      return false;
    }

    return super.processAccessFieldByVariableInstruction(instruction);
  }

  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    // Matches the nested analyzer's rule: only FieldReference elements count, and with an anchor
    // they must be structurally equivalent to it.
    return element instanceof FieldReference &&
           (myAnchor == null || PsiEquivalenceUtil.areElementsEquivalent(element, myAnchor, (o1, o2) -> 0, null, null, false));
  }

  @Override
  protected PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    // The copy keeps the anchor, argument name, flags and current state, and changes only the
    // outer range.
    return new PhpPreviousFieldDfaAnalyzerProcessor(myArgumentName, (FieldReference)myAnchor, myStopOnNegations, outerRange, myCurrentState,
                                                    myGlobal);
  }

  @NotNull
  @Override
  protected PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // The reverse flag is always false for analyzers made here, whatever the flag of the processor
    // that built this one.
    return new PhpDfaBasedFieldAnalyzerProcessor.PhpFieldDfaBaseStateConditionDFAnalyzer(((FieldReference)myAnchor), myGlobal, stopOnNegations, false);
  }

  @Override
  protected CharSequence computeVariableName(PsiElement variable) {
    // The element must be a FieldReference; a receiver that is not a variable gives a null name.
    return PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)variable);
  }

  @Nullable
  public static PhpPreviousFieldDfaAnalyzerProcessor createFromVariableName(String stateVariableName,
                                                                            PsiElement condition,
                                                                            boolean stopOnNegations,
                                                                            TextRange outerTextRange,
                                                                            PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                            boolean global) {

    // The key is split at its first dot, e.g. "obj.p" gives pos 3, variableName "obj" and
    // fieldName "p"; pos > 0 rejects keys with no dot (-1) or a leading dot (0).
    final int pos = stateVariableName.indexOf('.');
    if (pos > 0) {
      final String variableName = stateVariableName.substring(0, pos);
      final String fieldName = stateVariableName.substring(pos + 1);
      // Takes the first field access in the condition, the condition itself included, whose
      // receiver is a variable with that name and whose field has that name.
      final FieldReference fieldReference = ContainerUtil.find(PhpPsiUtil.findChildrenNonStrict(condition, FieldReference.class),
                                                               f -> f.getClassReference() instanceof Variable &&
                                                                    PhpLangUtil
                                                                      .equalsVariableNames(((Variable)f.getClassReference()).getName(),
                                                                                           variableName) &&
                                                                    PhpLangUtil.equalsFieldNames(f.getName(), fieldName));

      // Null when the condition holds no matching access, so callers must handle a missing
      // processor.
      return fieldReference != null
             ? new PhpPreviousFieldDfaAnalyzerProcessor(stateVariableName,
                                                        fieldReference,
                                                        stopOnNegations,
                                                        outerTextRange,
                                                        currentState,
                                                        global)
             : null;
    }
    return null;
  }

  public static boolean applicable(String stateVariableName) {
    // Uses the same pos > 0 test as createFromVariableName, so a name accepted here always gets
    // split, although creating the processor can still return null.
    return stateVariableName.indexOf('.') > 0;
  }
}
