/*
 * Infers the type of one array element, a variable read with a fixed key such as $a['k'], from the
 * control-flow instructions passed to it. A write to that exact element adds the written
 * expression's type and ends the search. A plain write to the whole variable ends the search with
 * nothing added. A condition is run through PhpArrayAccessTypeDFAnalyzer, so a check on the
 * element can supply its type. Results build up in the inherited type holder and are read back
 * with getType.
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

  public PhpArrayAccessTypeAnalyzer(@NotNull CharSequence variableName, @NotNull CharSequence key) {
    myVariableName = variableName;
    myKey = key;
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction curInstruction) {
    // Both the variable name and the key must match. Reads of the element fall through to true and
    // leave the result untouched.
    if (PhpLangUtil.equalsVariableNames(myVariableName, curInstruction.getVariableName()) && PhpLangUtil.equals(myKey, curInstruction.getKey())) {
      if ((curInstruction.getAccess().isWrite() || curInstruction.getAccess().isWriteRef())) {
        return processAccessInstruction(curInstruction);
      }
    }
    return true;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
      PhpAccessInstruction.Access access = instruction.getAccess();
      // Assigning the whole variable replaces all of its elements, so the search stops here with
      // no type added. Reference writes are not caught by this check and go on to the base
      // handling.
      if (access.isWrite()) {
        return false;
      }
    }

    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    PhpDefaultTypeDFAnalyzer analyzer = new PhpArrayAccessTypeDFAnalyzer(myVariableName, myKey);
    PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());
    // An empty result means the condition says nothing about this element, so the search goes on.
    if (!type.isEmpty()) {
      setType(type);
      return false;
    }
    else {
      return true;
    }
  }
}
