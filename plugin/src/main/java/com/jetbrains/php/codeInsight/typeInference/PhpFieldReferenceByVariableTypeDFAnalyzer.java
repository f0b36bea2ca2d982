/*
 * A type data-flow analyzer for a condition that counts as the tracked element only a field
 * reference matching both the variable name and the field name. The match itself is decided by
 * PhpCodeInsightUtil.isSameElementFieldReference. PhpFieldReferenceByVariableTypeAnalyzer creates
 * one for each condition.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpDefaultTypeDFAnalyzer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldReferenceByVariableTypeDFAnalyzer extends PhpDefaultTypeDFAnalyzer {

    @NotNull
    private final CharSequence myFieldName;
    @NotNull
    private final CharSequence myVariableName;

    public PhpFieldReferenceByVariableTypeDFAnalyzer(@NotNull CharSequence fieldName, @NotNull CharSequence variableName) {
        myFieldName = fieldName;
        myVariableName = variableName;
    }

    @Override
    protected boolean isSameElement(@Nullable PsiElement anchor) {
        // The helper takes the variable name before the field name, unlike this class's
        // constructor.
        return PhpCodeInsightUtil.isSameElementFieldReference(anchor, myVariableName, myFieldName);
    }
}
