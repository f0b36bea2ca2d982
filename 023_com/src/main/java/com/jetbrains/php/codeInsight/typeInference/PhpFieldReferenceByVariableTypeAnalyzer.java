/*
 * Infers the type of a field read through a variable, as in $obj->field or $this->field, by
 * scanning control-flow instructions. A write to that field through the same variable adds the
 * written expression's type and stops the search. So does an object-context write when the
 * variable is $this. Assigning the variable itself stops the search with nothing added, since the
 * object may have changed. Conditions are handed to PhpFieldReferenceByVariableTypeDFAnalyzer, so
 * a check on the field can supply its type.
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

  public PhpFieldReferenceByVariableTypeAnalyzer(@NotNull CharSequence fieldName, @NotNull CharSequence variableName) {
    myFieldName = fieldName;
    myVariableName = variableName;
  }

  @Override
  public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction curInstruction) {
    // An object-context access (self::$field) stands only for $this, and only writes to it count.
    if (PhpLangUtil.equalsVariableNames(myVariableName, "this") && PhpLangUtil.equalsFieldNames(myFieldName, curInstruction.getFieldName()) &&
        (curInstruction.getAccess().isWrite() || curInstruction.getAccess().isWriteRef())) {
      return processAccessInstruction(curInstruction);
    }

    return true;
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction curInstruction) {
    // The variable name and the field name must both match, and the access must be a write or a
    // reference write. Reads and other fields return true and leave the result untouched.
    if (PhpLangUtil.equalsVariableNames(myVariableName, curInstruction.getVariableName()) && PhpLangUtil.equalsFieldNames(myFieldName, curInstruction.getFieldName()) &&
        (curInstruction.getAccess().isWrite() || curInstruction.getAccess().isWriteRef()))
    {
      return processAccessInstruction(curInstruction);
    }
    return true;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
      PhpAccessInstruction.Access access = instruction.getAccess();
      if (access.isWrite()) {
        return false;
      }
    }

    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    // A fresh analyzer is built for each condition with the same names. A non-empty result is
    // added and ends the search; an empty one lets the search go on.
    PhpDefaultTypeDFAnalyzer analyzer = new PhpFieldReferenceByVariableTypeDFAnalyzer(myFieldName, myVariableName);
    PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());
    if (!type.isEmpty()) {
      setType(type);
      return false;
    }
    else {
      return true;
    }
  }
}
