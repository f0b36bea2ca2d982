/*
 * Base type analyzer that gives a PhpType only for anchors a subclass accepts through
 * isSameElement, and answers null for every other anchor. Conditions are merged with PhpType's own
 * and/or operations, and PhpType.EMPTY is the empty value.
 */
package com.jetbrains.php.codeInsight.dataFlow.type;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDefaultTypeDFAnalyzer extends PhpTypeConditionDFAnalyzer<PhpType> {

    /**
     * Subclasses define which anchor this analyzer answers for; a null anchor is passed through to
     * this check unchanged.
     */
    protected abstract boolean isSameElement(@Nullable PsiElement element);

    @Override
    @Nullable
    public PhpType tryEvaluate(@Nullable PsiElement anchor, @NotNull PsiElement typedElement) {
        // Builds a new type from the typed element itself, while the other overload returns the
        // given type as is.
        return isSameElement(anchor) ? new PhpType().add(typedElement) : null;

    }

    @Override
    @Nullable
    public PhpType tryEvaluate(@Nullable PsiElement anchor, @NotNull PhpType type) {
        return isSameElement(anchor) ? type : null;
    }

    @NotNull
    @Override
    public PhpType and(@NotNull PhpType leftOperand, @NotNull PhpType rightOperand) {
        // Both operators delegate to PhpType's static combinators, so their merge rules live
        // there.
        return PhpType.and(leftOperand, rightOperand);
    }

    @NotNull
    @Override
    public PhpType or(@NotNull PhpType leftOperand, @NotNull PhpType rightOperand) {
        return PhpType.or(leftOperand, rightOperand);
    }

    @Override
    protected PhpType getEmpty() {
        return PhpType.EMPTY;
    }
}
