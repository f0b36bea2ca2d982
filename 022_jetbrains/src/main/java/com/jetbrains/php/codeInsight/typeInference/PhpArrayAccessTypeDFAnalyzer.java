/*
 * Supplies the element test used by the inherited default type analysis, so that conditions about
 * one array element of one named variable, chosen by key, are recognised.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpDefaultTypeDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrayAccessTypeDFAnalyzer extends PhpDefaultTypeDFAnalyzer {
    @NotNull
    private final CharSequence myVariableName;
    @NotNull
    private final CharSequence myKey;

    public PhpArrayAccessTypeDFAnalyzer(@NotNull CharSequence variableName, @NotNull CharSequence key) {
        myVariableName = variableName;
        myKey = key;
    }

    @Override
    protected boolean isSameElement(@Nullable PsiElement anchor) {
        // When myVariableName names $data, $data[...] matches only if its index key equals myKey.
        // $obj->data[...] fails because its base is not a Variable, a missing index fails, and
        // every other anchor kind returns false.
        if (anchor instanceof ArrayAccessExpression) {
            PsiElement value = ((ArrayAccessExpression) anchor).getValue();
            if (value instanceof Variable && PhpLangUtil.equalsVariableNames(myVariableName, ((Variable) value).getNameCS())) {
                ArrayIndex index = ((ArrayAccessExpression) anchor).getIndex();
                return index != null && PhpLangUtil.equals(myKey, PhpCodeInsightUtil.getKey(index));
            }
        }

        return false;
    }
}
