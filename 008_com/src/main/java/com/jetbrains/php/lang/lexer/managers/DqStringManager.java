/*
 * Splits a quote-delimited string body into tokens, counting from the current token start.
 * tryStringBody calls eat, which walks forward and stops at the closing quote, at an unescaped
 * `{$` or at a `$` that starts a variable. A positive result is the count of plain characters
 * before that stop and moves the token end. Zero means the quote was reached and the lexer returns
 * to its previous state.
 */
package com.jetbrains.php.lang.lexer.managers;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.io.IOException;

/**
 *		Helper class for PHP lexer
 *		Realises manager of double-quoted string
 */

public class DqStringManager extends ReadingManager {
    /**
     * Positive eat results are character counts, so these sentinels are zero or negative.
     */
    private static final int END_SEEN = 0;
    private static final int SIMPLE_ESCAPE_SEEN = -1;
    private static final int EXPR_SUBT_SEEN = -3;
    private static final int VARIABLE_SEEN = -4;

    public DqStringManager(_PhpLexer lexer) {
        super(lexer);
    }

    public IElementType tryStringBody(_PhpLexer lexer, char quote, IElementType bodyType, IElementType endType) throws IOException {
        int eatResult = eat(quote);

        if (eatResult == END_SEEN) {
            lexer.sManager.toPreviousState();
            return endType;
        }
        else if (eatResult == SIMPLE_ESCAPE_SEEN) {
            ++lexer.zzMarkedPos;
            return PhpTokenTypes.ESCAPE_SEQUENCE;
        }
        else if (eatResult < 0)
            throw new RuntimeException(lexer.zzBuffer + "@@@" + lexer.zzCurrentPos);

        // A count of 5 moves the mark 4 further, so the token spans the full count only if the
        // mark already sits one past the token start.
        lexer.zzMarkedPos += eatResult - 1;
        return bodyType;
    }

    private boolean checkForSimpleEsc(int pos) {
        char c0 = safeReadAt(pos);
        char c1 = safeReadAt(pos + 1);

        return c0 == '\\' && (c1 == '\'' || c1 == '"' ||
                c1 == 't' || c1 == 'n' || c1 == 'b' || c1 == 'f' || c1 == 'r' || c1 == '\\' || c1 == 'x' ||
                (c1 >= '0' && c1 <= '7'));
    }

    private boolean checkForExprSubtitution(int pos) {
        if (safeReadAt(pos - 1) == '\\')
            return false;

        String s = safeReadStringAt(pos, 2);
        return s.equals("{$");
    }

    private boolean checkForEndDelimiter(int pos, char quote) {
        if (safeReadAt(pos) == quote)
            return true;
        return false;
    }

    /**
     * A recognised escape pair is skipped as a unit, so an escaped quote never ends the scan;
     * `ab"` gives 2, while a quote at offset 0 gives END_SEEN.
     */
    private int eat(char quote) {
        int pos;

        for (pos = 0; canReadAt(pos); ++pos) {
            if (checkForEndDelimiter(pos, quote))
                break;

            if (checkForSimpleEsc(pos))
                ++pos;

            if (checkForExprSubtitution(pos))
                return pos > 0 ? pos : EXPR_SUBT_SEEN;

            if (checkForVariable(pos))
                return pos > 0 ? pos : VARIABLE_SEEN;
        }

        return pos > 0 ? pos : END_SEEN;
    }

    @Override
    public void reset() {
        super.reset();
    }
}
