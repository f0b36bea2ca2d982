/*
 * Exposes a hook string literal as the place where a WPHookSymbol is declared, covering the whole
 * literal. Symbols built from it equal any other WPHookSymbol over the same literal, because
 * WPHookSymbol compares by element.
 */
package com.jetbrains.php.wordpress.hooks.findUsages;

import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

/**
 * Declaration of a WPHookSymbol at a hook registration literal.
 */
public final class WPHookSymbolDeclaration implements PsiSymbolDeclaration {

    private final StringLiteralExpression myElement;

    public WPHookSymbolDeclaration(StringLiteralExpression element) {
        this.myElement = element;
    }

    @Override
    public @NotNull PsiElement getDeclaringElement() {
        return myElement;
    }

    @Override
    public @NotNull TextRange getRangeInDeclaringElement() {
        // The range covers the literal's full text, quotes included: for 'init' the length is 6,
        // which gives the range [0, 6).
        return TextRange.from(0, myElement.getTextLength());
    }

    /**
     * Each call builds a fresh symbol over the same literal.
     */
    @Override
    public @NotNull Symbol getSymbol() {
        return new WPHookSymbol(myElement);
    }
}
