/*
 * Walks control-flow instructions to find the type of a field reached through a variable field
 * name, as in $this->$var. An object-context access matching the field name, or a by-variable
 * access matching both names, goes to the inherited processAccessInstruction. A write to the
 * naming variable ends the walk. Conditions are checked by a
 * PhpFieldReferenceByVariableTypeDFAnalyzer built for the same pair.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpDefaultTypeDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpFieldReferenceByVariableTypeAnalyzer extends PhpTypeAnalyzerProcessor {

  @NotNull
  private final CharSequence myFieldName;
  @NotNull
  private final CharSequence myVariableName;

  public PhpFieldReferenceByVariableTypeAnalyzer(final int stackDepth, @NotNull CharSequence fieldName, @NotNull CharSequence variableName) {
    super(stackDepth);
    myFieldName = fieldName;
    myVariableName = variableName;

  }

  @Override
  public boolean processAccessFieldInObjectContextInstruction(final PhpAccessFieldInObjectContextInstruction curInstruction) {
    // Only the field name is compared for this instruction kind; the variable name plays no part.
    if (PhpLangUtil.equalsFieldNames(myFieldName, curInstruction.getFieldName())) {
      return processAccessInstruction(curInstruction);
    }

    return true;
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(final PhpAccessFieldByVariableInstruction curInstruction) {  // $this->$var1 = ...
    // Both names must match: with variable $var, $this->$var counts, but $this->$other is passed
    // over even if it may name the same field.
    if (PhpLangUtil.equalsVariableNames(myVariableName, curInstruction.getVariableName()) &&
        PhpLangUtil.equalsFieldNames(myFieldName, curInstruction.getFieldName())) {
      return processAccessInstruction(curInstruction);
    }

    return true;
  }


  @Override
  public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
    if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {  //the $var can be changed before field reference
      PhpAccessInstruction.Access access = instruction.getAccess();
      // After a write, $var may name another field, so accesses beyond this write may concern a
      // different field, and the walk stops.
      if (access.isWrite()) {
        return false;
      }
    }

    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  public boolean processConditionInstruction(final PhpConditionInstruction instruction) {

    PhpDefaultTypeDFAnalyzer analyzer = new PhpFieldReferenceByVariableTypeDFAnalyzer(myFieldName, myVariableName);
    PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());

    // A non-empty type from the condition is final and stops the walk; an empty one lets it
    // continue.
    if (!type.isEmpty()) {
      setType(type);
      return false;
    }

    return true;
  }
}
