package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Argument or parameter list; never null, and empty when there are no entries.
 */
public interface ParameterList extends PhpPsiElement {
    public @NotNull
    PsiElement[] getParameters();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof ParameterList;

    /**
     * The argument passed by the given name, or else the one at the given index, or null.
     */
    @Nullable
    PsiElement getParameter(@NotNull String name, int index);
}
