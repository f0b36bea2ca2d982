/*
 * Infers the type of one array element, named by a variable and a key, from control-flow
 * instructions. Matching array accesses go to the shared access handling. A write to the whole
 * variable returns false without recording a type. Each condition is checked with a data-flow
 * analyzer bound to the same variable and key.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpDefaultTypeDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpArrayAccessTypeAnalyzer extends PhpTypeAnalyzerProcessor {
  @NotNull
  private final CharSequence myVariableName;
  @NotNull
  private final CharSequence myKey;

  public PhpArrayAccessTypeAnalyzer(int stackDepth, @NotNull CharSequence variableName, @NotNull CharSequence key) {
    super(stackDepth);
    myVariableName = variableName;
    myKey = key;
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction curInstruction) {
    // Both the variable name and the key must match; any other array access returns true and is
    // otherwise ignored.
    if (PhpLangUtil.equalsVariableNames(myVariableName, curInstruction.getVariableName())) {
      CharSequence keyString = curInstruction.getKey();
      if (PhpLangUtil.equals(myKey, keyString)) {
        return processAccessInstruction(curInstruction);
      }
    }

    return true;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
      final PhpAccessInstruction.Access access = instruction.getAccess();
      if (access.isWrite()) {
        return false;
      }
    }

    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    // When the condition yields a type for the element, that type is recorded and false is
    // returned, as for a write; an empty result returns true.
    final PhpDefaultTypeDFAnalyzer analyzer = new PhpArrayAccessTypeDFAnalyzer(myVariableName, myKey);
    final PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());
    if (!type.isEmpty()) {
      setType(type);
      return false;
    }
    return true;
  }
}
