/*
 * PHP string literal expression that can host an injected language and exposes its raw contents
 * and a TextRange for its value.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLanguageInjectionHost;

import org.jetbrains.annotations.Nullable;

public interface StringLiteralExpression extends PsiLanguageInjectionHost, PhpExpression {
    public TextRange getValueRange();

    public
    @Nullable
    String getName();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof StringLiteralExpression;

    /**
     * The text between the quotes, as written.
     */
    @NotNull
    String getContents();

    /**
     * Single-quoted PHP strings interpolate no variables, unlike double-quoted and heredoc ones,
     * so this flag and isHeredoc tell how the getContents text is read.
     */
    boolean isSingleQuote();

    boolean isHeredoc();
}
