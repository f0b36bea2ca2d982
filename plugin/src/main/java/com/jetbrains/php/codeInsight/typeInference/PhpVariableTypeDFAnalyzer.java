/*
 * Holds, as a map from variable name to PhpType, what a data-flow condition proves about
 * variables. The tryEvaluate overloads give a one-entry map when the anchor is a tracked variable
 * and null otherwise. and() and or() merge such maps through PhpTypeInferenceUtil, and getEmpty()
 * supplies the empty starting map.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.hash.HashMap;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableTypeDFAnalyzer extends PhpTypeConditionDFAnalyzer<Map<CharSequence, PhpType>> {
    /**
     * Shared instance built with a null name, so it tracks every non-empty variable name.
     */
    public static PhpVariableTypeDFAnalyzer INSTANCE = new PhpVariableTypeDFAnalyzer();

    /**
     * The one variable facts are kept for; null for any.
     */
    @Nullable
    private final CharSequence myVariableName;

    private PhpVariableTypeDFAnalyzer() {
        this(null);
    }

    public PhpVariableTypeDFAnalyzer(@Nullable CharSequence variableName) {
        myVariableName = variableName;
    }

    private boolean isTracked(CharSequence variableName) {
        // Names are compared with equalsVariableNames rather than equals; an empty or null name is
        // never tracked, not even by the shared instance.
        return !StringUtil.isEmpty(variableName) && (myVariableName == null || PhpLangUtil.equalsVariableNames(variableName, myVariableName));
    }

    @Nullable
    @Override
    public Map<CharSequence, PhpType> tryEvaluate(@Nullable PsiElement anchor, @NotNull PsiElement typedElement) {

        if (anchor instanceof Variable) {
            Variable variable = (Variable) anchor;
            CharSequence variableName = variable.getNameCS();
            if (isTracked(variableName)) {
                // The single entry maps the variable's name to a type built from typedElement.
                Map<CharSequence, PhpType> map = new HashMap<>();
                map.put(variableName, new PhpType().add(typedElement));
                return map;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Map<CharSequence, PhpType> tryEvaluate(@Nullable PsiElement anchor, @NotNull PhpType type) {
        if (anchor instanceof Variable) {
            Variable variable = (Variable) anchor;
            CharSequence variableName = variable.getNameCS();
            if (isTracked(variableName)) {
                Map<CharSequence, PhpType> map = new HashMap<>();
                // Same as the overload above, but the already known type is stored directly.
                map.put(variableName, type);
                return map;
            }
        }
        return null;
    }

    @NotNull
    @Override
    public Map<CharSequence, PhpType> and(@NotNull Map<CharSequence, PhpType> leftOperand, @NotNull Map<CharSequence, PhpType> rightOperand) {
        return PhpTypeInferenceUtil.and(leftOperand, rightOperand);
    }

    @NotNull
    @Override
    public Map<CharSequence, PhpType> or(@NotNull Map<CharSequence, PhpType> leftOperand, @NotNull Map<CharSequence, PhpType> rightOperand) {
        return PhpTypeInferenceUtil.or(leftOperand, rightOperand);
    }

    /**
     * Taken as false, both checks failed and each leaves the variable the types it had but those
     * the check holds for; or() keeps the types that both leave.
     */
    @NotNull
    @Override
    public Map<CharSequence, PhpType> or(@NotNull Map<CharSequence, PhpType> leftOperand, @NotNull Map<CharSequence, PhpType> rightOperand,
                                         boolean conditionResult) {
        // conditionResult is not used; both outcomes merge exactly as the two-argument or() does.
        return or(leftOperand, rightOperand);
    }

    @Override
    protected Map<CharSequence, PhpType> getEmpty() {
        // Collections.emptyMap is immutable, so merging must produce new maps rather than add
        // entries to this one.
        return Collections.emptyMap();
    }
}
