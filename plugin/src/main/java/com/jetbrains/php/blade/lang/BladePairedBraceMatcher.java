/*
 * Supplies brace matching for Blade files by passing an inner PairedBraceMatcher and the Blade
 * language to the adapter. The inner matcher returns a fixed table of Blade token pairs, allows
 * pairing before any token type and treats the opening brace as the start of the construct.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.codeInsight.highlighting.PairedBraceMatcherAdapter;
import com.intellij.lang.BracePair;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.BladeLanguage;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BladePairedBraceMatcher extends PairedBraceMatcherAdapter {
    /**
     * Each entry pairs an opening and closing token type. The three text-block delimiters are
     * flagged structural with true, while the directive braces are not.
     */
    private static final BracePair[] PAIRS = new BracePair[]{
        new BracePair(BladeTokenTypes.TEXT_BLOCK_START, BladeTokenTypes.TEXT_BLOCK_END, true),
        new BracePair(BladeTokenTypes.RAW_TEXT_BLOCK_START, BladeTokenTypes.RAW_TEXT_BLOCK_END, true),
        new BracePair(BladeTokenTypes.ESCAPED_TEXT_BLOCK_START, BladeTokenTypes.ESCAPED_TEXT_BLOCK_END, true),
        new BracePair(BladeTokenTypes.DIRECTIVE_LBRACE, BladeTokenTypes.DIRECTIVE_RBRACE, false),
    };

    public BladePairedBraceMatcher() {
        super(new MyPairedBraceMatcher(), BladeLanguage.INSTANCE);
    }

    private static class MyPairedBraceMatcher implements PairedBraceMatcher {
        @Override
        public BracePair @NotNull [] getPairs() {
            return PAIRS;
        }

        @Override
        public boolean isPairedBracesAllowedBeforeType(final @NotNull IElementType lbraceType, final @Nullable IElementType contextType) {
            // Pairing is allowed whatever token follows the opening brace, including none.
            return true;
        }

        @Override
        public int getCodeConstructStart(final PsiFile file, final int openingBraceOffset) {
            // The construct is taken to start at the opening brace itself, with no lookback to
            // earlier code.
            return openingBraceOffset;
        }
    }
}
