/*
 * Extends the DFA-based type-state analysis of conditions from plain variables to field accesses
 * on a variable, such as $obj->prop, keying each state by a "variable.field" string built by
 * computeFieldName. The processor limits name matching to its anchor field's key and builds the
 * nested analyzer, which accepts only FieldReference elements equivalent to that anchor, or any
 * FieldReference when there is no anchor. computeFieldName is shared with
 * PhpPreviousFieldDfaAnalyzerProcessor, which uses the same keys.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaBasedFieldAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer {

  public PhpDfaBasedFieldAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  @Override
  protected boolean sameVariableName(CharSequence name) {
    // With no anchor every name matches; otherwise the name must equal the anchor's key, e.g.
    // "obj.count" for $obj->count. If the anchor's receiver is not a variable the key is null,
    // equals returns false and nothing matches.
    return myAnchor == null || name.equals(computeFieldName((FieldReference)myAnchor));
  }

  @Override
  @NotNull
  protected final PhpConditionDFAnalyzer<? extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> createAnalyzer(boolean stopOnNegations) {

    // The anchor is handed to the analyzer so it restricts itself to equivalent field accesses;
    // passing null lifts that restriction.
    return new PhpFieldDfaBaseStateConditionDFAnalyzer(myAnchor != null ? ((FieldReference)myAnchor) : null,
                                                       myGlobal,
                                                       stopOnNegations,
                                                       myReverseBinaryExpression);
  }

  /**
   * Builds a "variable.field" name for a field accessed on a variable, or null otherwise.
   */
  @Nullable
  public static String computeFieldName(FieldReference field) {

    // Only a receiver that is itself a Variable qualifies; for $a->b->c the receiver is the
    // FieldReference $a->b, the cast yields null and so does the method.
    final Variable variable = ObjectUtils.tryCast(field.getClassReference(), Variable.class);
    String name = null;

    if (variable != null) {
      // The dot is the separator that applicable and createFromVariableName later split on, so a
      // state name containing a dot is treated as a field key.
      name = variable.getName() + '.' + field.getName();
    }

    return name;
  }

  public static final class PhpFieldDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {

    @Nullable
    private final FieldReference myFieldReference;

    public PhpFieldDfaBaseStateConditionDFAnalyzer(@Nullable FieldReference fieldReference,
                                                   boolean global,
                                                   boolean stopOnNegations,
                                                   boolean reverseBinaryExpression) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myFieldReference = fieldReference;
    }

    @Override
    @NotNull
    public PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState state) {
      // The cast assumes the element is a FieldReference, which needToProcessElement checks before
      // elements are handled.
      final String name = computeFieldName((FieldReference)element);

      // A field whose receiver is not a variable gets an empty name with UNKNOWN state, so no
      // known type is recorded for it.
      return name != null
             ? new PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState(name, state)
             : new PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState("", PhpDfaBasedTypeState.UNKNOWN);
    }

    @Override
    protected boolean needToProcessElement(final PsiElement elementToProcess) {
      // With an anchor, the element must be structurally equivalent to it, so an access with
      // another receiver or field name is skipped.
      return elementToProcess instanceof FieldReference &&
             (myFieldReference == null ||
              PsiEquivalenceUtil.areElementsEquivalent(elementToProcess, myFieldReference, (o1, o2) -> 0, null, null, false));
    }

  }
}
