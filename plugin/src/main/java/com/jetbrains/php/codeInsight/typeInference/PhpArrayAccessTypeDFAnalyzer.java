/*
 * A type data-flow analyzer for a condition that counts as the tracked element only an array
 * access whose base is the named variable and whose key equals the given key.
 * PhpArrayAccessTypeAnalyzer makes one for each condition instruction and calls performDFA on it.
 * isSameElement also sets a flag, read through foundExactArrayIndex; nothing resets it, so it
 * reports whether any match happened during the object's life.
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

    /**
     * Set once an access with the very key tracked was matched.
     */
    private boolean myFoundExactArrayIndex;

    public boolean foundExactArrayIndex() {
        return myFoundExactArrayIndex;
    }

    public PhpArrayAccessTypeDFAnalyzer(@NotNull CharSequence variableName, @NotNull CharSequence key) {
        myVariableName = variableName;
        myKey = key;
    }

    @Override
    protected boolean isSameElement(@Nullable PsiElement anchor) {
        if (anchor instanceof ArrayAccessExpression) {
            // The accessed value must be a Variable; any other kind of base never matches.
            final PsiElement value = ((ArrayAccessExpression)anchor).getValue_2();
            if (value instanceof Variable) {
                if (PhpLangUtil.equalsVariableNames(myVariableName, ((Variable)value).getNameCS())) {
                    final ArrayIndex index = ((ArrayAccessExpression)anchor).getIndex();
                    // An access with no index object never matches.
                    if (index != null) {
                        // The key is taken from the index by PhpCodeInsightUtil.getKey and
                        // compared with PhpLangUtil.equals.
                        if (PhpLangUtil.equals(myKey, PhpCodeInsightUtil.getKey(index))) {
                            myFoundExactArrayIndex = true;
                            return true;
                        }
                    }
                }
            }
        }
        return false;

    }
}
