/*
 * Lexes the body of a nowdoc. start takes the label from the opening token text and switches
 * state; tryHeredocBody uses eat to find how far the body runs before a line holding the closing
 * label; tryHeredocStart compares a candidate closing line with that label. heredocID is set only
 * by start and read by the inherited end check, so start must run before any body scan.
 */
package com.jetbrains.php.lang.lexer.managers;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.io.IOException;

/**
 *		Helper class for PHP lexer
 *		Realises manager of heredoc
 */

public class NowDocManager extends ReadingManager {
    public static final int END_SEEN = 0;

    private final StatesManager stManager;
    private String heredocID;


    /**
     * For `EOT;\n` the length is 5, labelEnd drops from 4 to 3, two characters are pushed back and
     * the label is `EOT`; the text must be at least two characters long.
     */
    public static IElementType tryHeredocStart(_PhpLexer lexer) throws IOException {

        String text = lexer.yytext().toString();
        int labelEnd = text.length() - 1; // exclude EOL
        char semicolon = text.charAt(text.length() - 2);
        if (semicolon == ';') {
            --labelEnd; // exclude semicolon
            lexer.yypushback(2); // semicolon and EOL returned back
        } else {
            lexer.yypushback(1);
        }


        String label = text.substring(0, labelEnd);
        if (label.equals(lexer.getNdManager().getHeredocID())) {
            lexer.sManager.toPreviousState();
            return PhpTokenTypes.HEREDOC_END;
        }

        // With no match the rest of the text is pushed back too, so nothing is consumed, and it is
        // lexed again in another state.
        lexer.yypushback(lexer.yylength());
        lexer.yybegin(14);
        return lexer.advance();
    }

    public static IElementType tryHeredocBody(_PhpLexer lexer) throws IOException {
        int eatedChars = lexer.getNdManager().eat();
        if (eatedChars == END_SEEN) {
            lexer.sManager.toPreviousState();

            // A closing label, after its indent, becomes a single HEREDOC_END token, as for heredoc.
            lexer.zzMarkedPos += lexer.getNdManager().heredocIndentLength + lexer.getNdManager().getHeredocEndLength();
            return PhpTokenTypes.HEREDOC_END;
        } else if (eatedChars < 0)
            throw new RuntimeException(lexer.zzBuffer + "@@@" + lexer.zzCurrentPos);

        lexer.zzMarkedPos += eatedChars - 1;

        return PhpTokenTypes.HEREDOC_CONTENTS;
    }

    public NowDocManager(_PhpLexer lexer, StatesManager manager) {
        super(lexer);

        stManager = manager;
    }

    public void start() {
        heredocID = lexer.yytext().toString();
            // A text starting with `<` skips three characters, otherwise four; after trimming, the
            // first and last characters are stripped, so `<<<'EOT'` gives `EOT`.
            heredocID = heredocID.substring(heredocID.charAt(0) == '<' ? 3 : 4).trim();
        heredocID = heredocID.substring(1, heredocID.length() - 1);
        stManager.toState(18);
    }

    @Override
    protected String getHeredocID() {
        return heredocID;
    }

    private int getHeredocEndLength() {
        return heredocID.length();
    }

    public int eat() {
        int pos;

        for (pos = 0; canReadAt(pos); ++pos) {
            if (checkForEndDelimiter(pos))
                break;
        }

        return pos > 0 ? pos : END_SEEN;
    }

    @Override
    public void reset() {
        super.reset();
    }

}
