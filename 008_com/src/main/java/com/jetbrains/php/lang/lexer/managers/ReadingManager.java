/*
 * Gives lexer helpers bounds-checked reads at offsets from the lexer's current token start, over a
 * buffer cached from the lexer, plus shared checks for a variable start and a heredoc closing
 * label. Reads past either end return 0xffff, so character tests fail there. reset must run
 * whenever the lexer's buffer changes, or reads go to the old text.
 */
package com.jetbrains.php.lang.lexer.managers;

import com.jetbrains.php.lang.lexer._PhpLexer;

import org.jetbrains.annotations.NotNull;

public class ReadingManager {
    protected final _PhpLexer lexer;
    private CharSequence zzBuffer;

    public ReadingManager(@NotNull _PhpLexer lexer) {
        this.lexer = lexer;
        zzBuffer = lexer.getBuffer();
    }

    /**
     * A `$` after an odd number of backslashes is escaped, so `\$a` is plain text but `\\$a` is a
     * variable; the backward walk may run past the token start.
     */
    protected boolean checkForVariable(int pos) {
        if (safeReadAt(pos) == '$') {
            int slashCount = 0;
            int slashPos = pos;
            while (safeReadAt(--slashPos) == '\\')
                ++slashCount;
            if (slashCount % 2 == 1)
                return false;

            char nextChar = safeReadAt(pos + 1);
            if (nextChar >= 'a' && nextChar <= 'z' ||
                    nextChar >= 'A' && nextChar <= 'Z' ||
                    nextChar >= (char) 0x7f && nextChar <= (char) 0xff ||
                    nextChar == '_' ||
                    nextChar == '{')
                return true;
        }

        return false;
    }

    /**
     * Null here; checkForEndDelimiter calls length() on it, so only subclasses that return a label
     * can use that check.
     */
    protected String getHeredocID() {
        return null;
    }

    /**
     * Matches a newline, the label, then end of input, a newline, or `;` followed by end or
     * newline; with label EOT, `\nEOT;\n` matches and `\nEOTX` does not.
     */
    protected boolean checkForEndDelimiter(int pos) {
        if (safeReadAt(pos) != '\n')
            return false;

        String id = safeReadStringAt(pos + 1, getHeredocID().length());
        if (!id.equals(getHeredocID()))
            return false;

        int afterID = pos + 1 + getHeredocID().length();
        if (!canReadAt(afterID) ||
                safeReadAt(afterID) == '\n' ||
                ((safeReadAt(afterID) == ';') && (!canReadAt(afterID + 1) || safeReadAt(afterID + 1) == '\n'))
        )
            return true;

        return false;
    }

    protected void reset() {
        zzBuffer = lexer.getBuffer();
    }
    
    protected char safeReadAt(int pos) {
        int zzStartRead = lexer.getTokenStart();

        if (canReadAt(pos))
            return zzBuffer.charAt(zzStartRead + pos);

        return (char)0xffff;
    }

    protected boolean canReadAt(int pos) {
        int zzStartRead = lexer.getTokenStart();
        int len = zzBuffer.length();
        int loc = zzStartRead + pos;

        return 0 <= loc && loc < len;
    }

    protected String safeReadStringAt(int pos, int sLen) {
        String result = "";
        
        for (int i = 0; canReadAt(pos + i) && i < sLen; ++i) {
            result += safeReadAt(pos + i);
        }

        return result;
    }
}
