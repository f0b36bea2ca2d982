/*
 * Infers the type of one array element, `$var[key]`, by handling control-flow instructions one at
 * a time; each handler returns true to keep the walk going and false to stop it. An array-access
 * instruction that matches both the variable name and the key passes its anchor to the inherited
 * processAccessInstruction, which records the type. A write to the whole variable stops the walk
 * without adding a type. A condition is run through a PhpArrayAccessTypeDFAnalyzer, and a
 * non-empty result from it becomes the type and ends the walk.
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
        // Both the name and the key must match, so for `$a['x']` an access to `$a['y']` is skipped
        // by returning true.
        if (PhpLangUtil.equalsVariableNames(myVariableName, curInstruction.getVariableName())
                        && PhpLangUtil.equals(myKey, curInstruction.getKey())) {
            return processAccessInstruction(curInstruction);
        }
        return true;
    }

    @Override
    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
            PhpAccessInstruction.Access access = instruction.getAccess();
            if (access.isWrite()) {
                // A write to the whole variable stops the walk.
                return false;
            }
        }
        // Reads of the tracked variable, and accesses to any other variable, fall through to the
        // inherited handler.
        return super.processAccessVariableInstruction(instruction);
    }

    @Override
    public boolean processConditionInstruction(PhpConditionInstruction instruction) {
        // A fresh analyzer is built per condition, so the match flag it keeps never carries over
        // between conditions.
        final PhpDefaultTypeDFAnalyzer analyzer = new PhpArrayAccessTypeDFAnalyzer(myVariableName, myKey);
        PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());
        // An empty result means the condition says nothing about this element, so the walk goes on
        // past it.
        if (!type.isEmpty()) {
            setType(type);
            return false;
        }
        return true;
    }
}
