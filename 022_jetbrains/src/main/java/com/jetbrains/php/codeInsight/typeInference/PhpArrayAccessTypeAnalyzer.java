/*
 * Walks control-flow instructions to find the type of one array element, chosen by variable name
 * and key. Matching element accesses go to the inherited processAccessInstruction, and a write to
 * the whole variable ends the walk. Branch conditions are checked by a
 * PhpArrayAccessTypeDFAnalyzer built for the same name and key.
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

    public PhpArrayAccessTypeAnalyzer(final int stackDepth, @NotNull CharSequence variableName, @NotNull CharSequence key) {
        super(stackDepth);
        myVariableName = variableName;
        myKey = key;
    }

    @Override
    public boolean processArrayAccessInstruction(final PhpArrayAccessInstruction curInstruction) {
        // Both name and key must match: when tracking $a['x'], an access to $a['y'] or $b['x'] is
        // passed over and the walk continues.
        if (PhpLangUtil.equalsVariableNames(myVariableName, curInstruction.getVariableName()) &&
                PhpLangUtil.equals(myKey, curInstruction.getKey())) {
            return processAccessInstruction(curInstruction);
        }

        return true;
    }

    @Override
    public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
            PhpAccessInstruction.Access access = instruction.getAccess();
            // A write to the variable itself, such as reassigning $a, may replace the element, so
            // the walk stops with whatever type has been recorded.
            if (access.isWrite()) {
                return false;
            }
        }

        return super.processAccessVariableInstruction(instruction);
    }

    @Override
    public boolean processConditionInstruction(final PhpConditionInstruction instruction) {

        PhpDefaultTypeDFAnalyzer analyzer = new PhpArrayAccessTypeDFAnalyzer(myVariableName, myKey);
        PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());

        // An empty type means the condition says nothing about this element, so the walk goes on;
        // otherwise the narrowed type is stored and the walk stops.
        if (!type.isEmpty()) {
            setType(type);
            return false;
        }

        return true;
    }
}
