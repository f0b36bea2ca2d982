/*
 * Handles control-flow instructions for a field reached in object context. Only object-context
 * accesses whose field name matches hand their anchor to processAccessInstruction. Every other
 * instruction returns true and lets the walk continue. Reads count as well as writes, and
 * conditions are not examined here.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;

public class PhpFieldReferenceInObjectContextTypeAnalyzer extends PhpTypeAnalyzerProcessor {

    @NotNull
    private final CharSequence myFieldName;

    public PhpFieldReferenceInObjectContextTypeAnalyzer(int stackDepth, @NotNull CharSequence fieldName) {
        super(stackDepth);
        myFieldName = fieldName;
    }

    @Override
    public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction curInstruction) {
        // A field-name mismatch returns true, so that access is passed over.
        if (PhpLangUtil.equalsFieldNames(myFieldName, curInstruction.getFieldName())) {
            return processAccessInstruction(curInstruction);
        }
        return true;
    }
}
