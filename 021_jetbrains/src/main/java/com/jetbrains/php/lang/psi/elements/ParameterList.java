package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Argument or parameter list; never null, and empty when there are no entries.
 */
public interface ParameterList extends PhpPsiElement {
    public @NotNull
    PsiElement[] getParameters();
}
