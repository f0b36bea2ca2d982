/*
 * Handles control-flow instructions on the way to `$var->field` and returns false to stop the
 * walk. Matching field accesses hand their anchor to the inherited processAccessInstruction, which
 * records the type. A plain write to the whole variable stops the walk without adding a type. A
 * condition is checked by a PhpFieldReferenceByVariableTypeDFAnalyzer, and a non-empty result
 * becomes the type and also ends the walk.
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

/**
 * Infers the type of a field reached through a variable. By-variable field accesses must match
 * both the variable name and the field name. Object-context field accesses count only for $this.
 */
public class PhpFieldReferenceByVariableTypeAnalyzer extends PhpTypeAnalyzerProcessor {

    @NotNull
    private final CharSequence myFieldName;
    @NotNull
    private final CharSequence myVariableName;

    /**
     * The order is field name first, then variable name, the reverse of
     * PhpArrayAccessTypeAnalyzer's variable-then-key order.
     */
    public PhpFieldReferenceByVariableTypeAnalyzer(int stackDepth, @NotNull CharSequence fieldName, @NotNull CharSequence variableName) {
        super(stackDepth);
        myFieldName = fieldName;
        myVariableName = variableName;
    }

    @Override
    public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction curInstruction) {
        // An object-context access stands only for $this, and only a write to it gives the type.
        if (PhpLangUtil.equalsVariableNames(myVariableName, "this") && PhpLangUtil.equalsFieldNames(myFieldName, curInstruction.getFieldName()) &&
            (curInstruction.getAccess().isWrite() || curInstruction.getAccess().isWriteRef())) {
            return processAccessInstruction(curInstruction);
        }
        return true;
    }

    @Override
    public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction curInstruction) {
        // For field "title" and variable "post", `$post->title` matches, while `$post->id` or
        // `$other->title` are skipped by returning true.
        if (PhpLangUtil.equalsVariableNames(myVariableName, curInstruction.getVariableName()) &&
                        PhpLangUtil.equalsFieldNames(myFieldName, curInstruction.getFieldName())) {
            return processAccessInstruction(curInstruction);
        }
        return true;
    }

    @Override
    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Only isWrite is checked here, so a by-reference write to the variable does not stop the
        // walk at this point.
        if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
            PhpAccessInstruction.Access access = instruction.getAccess();
            if (access.isWrite()) {
                // A write to the variable stops the walk.
                return false;
            }
        }
        return super.processAccessVariableInstruction(instruction);
    }

    @Override
    public boolean processConditionInstruction(PhpConditionInstruction instruction) {
        // The arguments are in field-then-variable order, matching the analyzer's constructor;
        // swapping them would compare each name against the wrong one.
        final PhpDefaultTypeDFAnalyzer analyzer = new PhpFieldReferenceByVariableTypeDFAnalyzer(myFieldName, myVariableName);
        PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());
        // An empty result leaves the condition without effect and the walk continues.
        if (!type.isEmpty()) {
            setType(type);
            return false;
        }
        return true;
    }
}
