/*
 * A PHPDoc leaf token that looks up references from the registered providers, but only for
 * identifier, variable and URL tokens; any other token type gets the plain leaf behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;

import org.jetbrains.annotations.NotNull;

public class PhpDocTokenImpl extends LeafPsiElement implements PhpDocToken {
    public PhpDocTokenImpl(@NotNull IElementType type, CharSequence text) {
        super(type, text);
    }

    @Override
    @NotNull
    public PsiReference[] getReferences() {
        // The check goes by element type, not by text.
        if (PHP_DOC_TOKENS.contains(getElementType())) {
            return ReferenceProvidersRegistry.getReferencesFromProviders(this);
        }
        return super.getReferences();
    }

    /**
     * Adding a type here makes tokens of that type reach the reference providers.
     */
    private final static TokenSet PHP_DOC_TOKENS = TokenSet.create(
            PhpDocTokenTypes.DOC_IDENTIFIER, PhpDocTokenTypes.DOC_VARIABLE, PhpDocTokenTypes.DOC_URL
    );
}
