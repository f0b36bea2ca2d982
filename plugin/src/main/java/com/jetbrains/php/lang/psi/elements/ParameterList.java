package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;

/**
 * Argument or parameter list; never null, and empty when there are no entries.
 */
public interface ParameterList extends PhpPsiElement {
    public @NotNull
    PsiElement[] getParameters();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof ParameterList;

    /**
     * The argument at the given index, or null.
     */
    @Nullable
    default PsiElement getParameter(int index) {
        PsiElement[] parameters = getParameters();
        return index >= 0 && index < parameters.length ? parameters[index] : null;
    }

    /**
     * The argument passed by the given name, or else the one at the given index, or null.
     */
    @Nullable
    default PsiElement getParameter(@NotNull String name, int index) {
        PsiElement[] parameters = getParameters();
        for (PsiElement parameter : parameters) {
            PsiElement identifier = getArgumentName(parameter);
            if (identifier != null && identifier.getText().equals(name)) return parameter;
        }
        // A named argument never stands for a position.
        return index >= 0 && index < parameters.length && getArgumentName(parameters[index]) == null ? parameters[index] : null;
    }

    /**
     * The argument passed by the given name (name: value), or null.
     */
    @Nullable
    default PsiElement getParameter(@NotNull String name) {
        return getParameter(name, -1);
    }

    /**
     * The name written before a named argument (name: value), or null for a positional one.
     */
    static @Nullable PsiElement getArgumentName(PsiElement argument) {
        PsiElement colon = skipBlanksBackward(argument.getPrevSibling());
        if (colon == null || !":".equals(colon.getText())) return null;
        return skipBlanksBackward(colon.getPrevSibling());
    }

    private static @Nullable PsiElement skipBlanksBackward(@Nullable PsiElement element) {
        while (element instanceof PsiWhiteSpace || element instanceof PsiComment) element = element.getPrevSibling();
        return element;
    }
}
