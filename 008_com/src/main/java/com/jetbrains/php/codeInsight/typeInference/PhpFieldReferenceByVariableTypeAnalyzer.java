/*
 * Infers the type of a field reached through a named variable by walking control-flow
 * instructions. Field accesses in object context match on the field name alone. Accesses by
 * variable need both the variable name and the field name to match, and both kinds go to the
 * shared access handling. A write to the variable itself returns false without a type, and
 * conditions are run through a data-flow analyzer bound to the same field and variable.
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
  @NotNull private final CharSequence myFieldName;
  @NotNull private final CharSequence myVariableName;

  public PhpFieldReferenceByVariableTypeAnalyzer(int stackDepth, @NotNull CharSequence fieldName, @NotNull CharSequence variableName) {
    super(stackDepth);

    myFieldName = fieldName;
    myVariableName = variableName;
  }

  @Override
  public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction curInstruction) {
    // Only the field name is compared here, so a field of that name accessed in object context
    // counts whatever object it is accessed on.
    if (PhpLangUtil.equalsFieldNames(myFieldName, curInstruction.getFieldName())) {
      return processAccessInstruction(curInstruction);
    }

    return true;
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction curInstruction) {
    if (PhpLangUtil.equalsVariableNames(myVariableName, curInstruction.getVariableName()) &&
        PhpLangUtil.equalsFieldNames(myFieldName, curInstruction.getFieldName())) {
      return processAccessInstruction(curInstruction);
    }

    return true;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
      final PhpAccessInstruction.Access access = instruction.getAccess();
      // A write to the variable returns false before the base handling runs; reads, and accesses
      // to other variables, fall through to it.
      if (access.isWrite()) {
        return false;
      }
    }

    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    final PhpDefaultTypeDFAnalyzer analyzer = new PhpFieldReferenceByVariableTypeDFAnalyzer(myFieldName, myVariableName);
    final PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());
    // A non-empty type from the condition is recorded and returns false; otherwise true lets
    // scanning go on.
    if (!type.isEmpty()) {
      setType(type);
      return false;
    }
    return true;
  }
}
