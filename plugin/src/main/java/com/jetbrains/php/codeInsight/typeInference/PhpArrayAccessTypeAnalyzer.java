/*
 * Tracks the type of one array element, such as $arr[key], while control-flow instructions are
 * processed up to the entry point. Subclasses decide which array accesses refer to the tracked
 * array (isSameValue) and supply the analyzer used for conditions (createAnalyzer). Writes to the
 * same key set the type, and writes to other literal keys are skipped. Conditions narrow the type
 * through the condition analyzer. Once the key variable or field is itself accessed, the key stops
 * being used for matching conditions. Flags and two sets of condition instructions carry state
 * between calls, so one instance serves one traversal.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionWithInversedEx;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpArrayAccessTypeAnalyzer extends PhpTypeAnalyzerProcessor {
  /**
   * May be null; then literal key matching is skipped and sameArrayKeys is always false.
   */
  @Nullable private final PsiElement myKey;
  private boolean myFoundExactArrayIndexType;
  /**
   * Once set it stays set: condition analyzers then get a null key, because the key's value may
   * differ from the tracked one.
   */
  protected boolean myKeyChanged = false;
  private boolean myWrittenExactArrayIndexType = false;
  /**
   * Conditions that produced a type, kept so that a later inverse condition producing nothing can
   * widen the type to MIXED.
   */
  private final Collection<PhpInstructionWithInversedEx> myDFAStatesConditionInstructions = new HashSet<PhpInstructionWithInversedEx>();
  private final Collection<PhpInstructionWithInversedEx> myInverseDFAStatesConditionInstructions = new HashSet<PhpInstructionWithInversedEx>();

  public PhpArrayAccessTypeAnalyzer(@Nullable PsiElement key) {
    myKey = key;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    if (!myKeyChanged && myKey instanceof Variable && PhpLangUtil.equalsVariableNames(instruction.getVariableName(), ((Variable)myKey).getName())) {
      final PhpAccessInstruction.Access access = instruction.getAccess();
      // Besides writes, a read that isReadOrReadRefAccessLocalAware reports also counts; the cast
      // assumes the impl class.
      if (access.isWrite() || access.isWriteRef() || ((PhpAccessInstructionImpl)instruction).isReadOrReadRefAccessLocalAware()) {
        myKeyChanged = true;
      }
    }

    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
    // Any access to a field reference structurally equal to the key marks the key as changed,
    // whatever the access kind.
    if (!myKeyChanged && myKey instanceof FieldReference &&
        PsiEquivalenceUtil.areElementsEquivalent(instruction.getAnchor(), myKey, (o1, o2) -> 0, null, null, false)) {
      myKeyChanged = true;
    }
    return super.processAccessFieldByVariableInstruction(instruction);
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction curInstruction) {
    if (isSameValue(curInstruction)) {
      if (curInstruction.getAccess().isWrite() || curInstruction.getAccess().isWriteRef()) {
        final String literalKey = getKey(curInstruction.getKey());
        final String myLiteralKey = getKey(myKey);
        // Tracking $a['y'] and seeing $a['x'] = 1, the literal keys "x" and "y" differ, so the
        // write is ignored and traversal continues.
        if (literalKey != null && myLiteralKey != null && !sameLiteralKeys(literalKey, myLiteralKey)) {
          return true;
        }

        processAccessInstruction(curInstruction); // perform pre-processing of current write access instruction

        if (sameArrayKeys(curInstruction.getKey(), myKey)) { // present and past keys are the same
          // On the first exact-key write, types gathered from other keys are dropped, so only this
          // key's value counts.
          if (!myFoundExactArrayIndexType) {
            resetType(); // just found that type of actual $arr[key] has been set - so reset type for previously found $arr[anotherKey] values
          }

          myFoundExactArrayIndexType = true;
          myWrittenExactArrayIndexType = true;

          // Its result decides whether traversal continues past this write.
          return processAccessInstruction(curInstruction);
        }
      }  //  if the access is not write to the array (if the access is read ) or the both keys are not recognizable statically (is not literal keys) - we should continue the iterating our control flow
    }
    return true;
  }

  /**
   * Null keys never match. Otherwise keys match when their string forms are equal (the name, for
   * constants) or when the PSI trees are structurally equivalent.
   */
  public static boolean sameArrayKeys(@Nullable PsiElement key, @Nullable PsiElement key1) {
    if (key == null || key1 == null) {
      return false;
    }
    return sameLiteralKeys(getKey(key1), getKey(key)) ||
           PsiEquivalenceUtil.areElementsEquivalent(key, key1, (o1, o2) -> 0, null, null, false);
  }

  private static boolean sameLiteralKeys(@Nullable String key, @Nullable String key1) {
    return PhpLangUtil.equals(key, key1);
  }

  protected abstract boolean isSameValue(PhpArrayAccessInstruction instruction);

  // if (!($a[0] instanceof A) || $a[0]->a()) {...} - type of $a[0] should be kept after this expression
  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    final PhpArrayAccessTypeDFAnalyzer analyzer = createAnalyzer(myKeyChanged ? null : myKey);

    final PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());
    if (!type.isEmpty()) {
      setType(type);
      myDFAStatesConditionInstructions.add((PhpConditionInstructionImpl)instruction);

      // The exact-index flag is not set when this condition is the inverse of one that earlier
      // produced no type.
      if (analyzer.foundExactArrayIndex() && myInverseDFAStatesConditionInstructions.stream().noneMatch(i -> i.getInverseInstruction() == instruction)) {
        myFoundExactArrayIndexType = true;
      }

      return !analyzer.completeTypeComputed();
    }
    else {
      myInverseDFAStatesConditionInstructions.add((PhpConditionInstructionImpl)instruction);

      if (myDFAStatesConditionInstructions.stream().anyMatch(i -> i.getInverseInstruction() == instruction)) {
        setType(PhpType.MIXED);
      }
      return true;
    }
  }

  /**
   * A write overwrites the element unless the anchor is the variable of a self-assignment such as
   * $a[0] .= 'x', which builds on the old value.
   */
  protected boolean elementOverwritten(PhpAccessInstruction.Access access, PsiElement anchor) {
    if (access.isWrite()) {
      final SelfAssignmentExpression expression = ObjectUtils.tryCast(anchor.getParent(), SelfAssignmentExpression.class);
      if (expression == null || expression.getVariable() != anchor) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    // Runs before the superclass handles the entry point, so exact-index state can be adjusted
    // first.
    handlePreliminaryTraversalEnd();

    return super.processEntryPointInstruction(instruction);
  }

  protected void handlePreliminaryTraversalEnd() {
    // The flag is cleared only when it came from a real write, not when it came only from a
    // condition.
    if (myWrittenExactArrayIndexType) {
      myFoundExactArrayIndexType = false; // in case if we went back and found another exact array index access before entry point
    }
  }

  @NotNull
  protected abstract PhpArrayAccessTypeDFAnalyzer createAnalyzer(@Nullable PsiElement key);

  public boolean foundExactArrayIndexType() {
    return myFoundExactArrayIndexType;
  }

  /**
   * Constants compare by name; every other element uses its textual form from PhpCodeInsightUtil.
   */
  @Nullable
  public static String getKey(@Nullable PsiElement value) {
    if (value == null) {
      return null;
    }

    return value instanceof ConstantReference ? ((ConstantReference)value).getName() : PhpCodeInsightUtil.toString(value);
  }
}
