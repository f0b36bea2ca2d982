/*
 * Feeds the word index by lexing PHP text and passing each word to a processor along with its
 * kind. Identifiers, variables and keywords are reported whole as code, with a leading '$' dropped
 * from variables. Comments, string literals and inline HTML are split into words by stripWords.
 * WordOccurrence objects are reinitialised and passed again, so a processor must copy what it
 * needs instead of keeping the object. Scanning stops as soon as the processor returns false. Any
 * exception is rethrown as an Error carrying the failing token and the whole buffer with a
 * position marker.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.lang.cacheBuilder.WordOccurrence;
import com.intellij.lang.cacheBuilder.WordsScanner;
import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

public class PhpWordsScanner implements WordsScanner {
    /**
     * Token types reported as one whole code word each, with no splitting.
     */
    private static final TokenSet tsCODE = TokenSet.orSet(TokenSet.create(PhpTokenTypes.IDENTIFIER, PhpTokenTypes.VARIABLE), PhpTokenTypes.tsKEYWORDS);

    public void processWords(CharSequence inputBuffer, Processor<WordOccurrence> processor) {
        // A fresh lexer per call keeps separate scans from sharing lexer state.
        Lexer lexer = new PhpLexer(false);
        // Declared outside the try so the catch block can report the last token's range, type and
        // text.
        int tokenStart = -1, tokenEnd = -1;
        IElementType type = null;
        String tokenText = null;
        try {
            lexer.start(inputBuffer);
            WordOccurrence occurrence = null;

            while (lexer.getTokenType() != null) {
                type = lexer.getTokenType();
                tokenStart = lexer.getTokenStart();
                tokenEnd = lexer.getTokenEnd();
                tokenText = lexer.getTokenText();
                // Rejects an empty or out-of-range token. The exception thrown here is turned into
                // the detailed Error below.
                if (tokenEnd > inputBuffer.length() || tokenStart >= tokenEnd) {
                    throw new RuntimeException("Wrong token range (" + tokenStart + "," + tokenEnd + ") " +
                            ", token " + lexer.getTokenType() + ":'" + tokenText);
                }
                if (tsCODE.contains(type)) {
                    // For "$foo" spanning 10..14, the start moves to 11, so the word is "foo" and
                    // matches the bare name. A lone "$" (length 1) is left as it is.
                    if (type == PhpTokenTypes.VARIABLE && tokenEnd > tokenStart + 1 && inputBuffer.charAt(tokenStart) == '$') {
                        tokenStart++;
                    }

                    // The first code word allocates the occurrence, and later code words
                    // reinitialise it.
                    if (occurrence == null) {
                        occurrence = new WordOccurrence(inputBuffer, tokenStart, tokenEnd, WordOccurrence.Kind.CODE);
                    } else {
                        occurrence.init(inputBuffer, tokenStart, tokenEnd, WordOccurrence.Kind.CODE);
                    }

                    // A false result ends the whole scan, not just this token.
                    if (!processor.process(occurrence)) {
                        return;
                    }
                } else if (PhpTokenTypes.tsCOMMENTS.contains(type)) {
                    // The current occurrence is lent to stripWords for reuse. Any object it
                    // allocates is not passed back, so the next code token may allocate again.
                    if (!stripWords(processor, inputBuffer, tokenStart, tokenEnd, WordOccurrence.Kind.COMMENTS, occurrence)) {
                        return;
                    }
                } else if (PhpTokenTypes.tsSTRINGS.contains(type)) {
                    if (!stripWords(processor, inputBuffer, tokenStart, tokenEnd, WordOccurrence.Kind.LITERALS, occurrence)) {
                        return;
                    }
                } else if (PhpTokenTypes.HTML == type) {
                    if (!stripWords(processor, inputBuffer, tokenStart, tokenEnd, WordOccurrence.Kind.FOREIGN_LANGUAGE, occurrence)) {
                        return;
                    }
                }
                // Tokens of all other types, such as whitespace and operators, are skipped without
                // reporting anything.
                lexer.advance();
            }
        } catch (Exception e) {
            // Clamped so the subSequence calls do not fail when tokenEnd runs past the buffer,
            // which is the case the range check reports.
            int endOffset = Math.min(tokenEnd, inputBuffer.length());
            Error newError = new Error(
                    e.getMessage() + " ..occurred @(" + tokenStart + "," + tokenEnd + ") " +
                            type + ":'" + tokenText + "'" +
                            " while scanning file " + inputBuffer.length() + ":<<<" +
                            inputBuffer.subSequence(0, endOffset) + "[[[PHP_LEXER_TO_POSITION_HERE]]]" +
                            inputBuffer.subSequence(endOffset, inputBuffer.length()) + ">>>");
            // Keeps the original stack trace, so the Error points at the lexer failure and not at
            // this handler.
            newError.setStackTrace(e.getStackTrace());
            throw newError;
        }

    }

    private static boolean stripWords(Processor<WordOccurrence> processor, final CharSequence text,
                                      final int start,
                                      final int end,
                                      final WordOccurrence.Kind theKind,
                                      WordOccurrence occurrence) {
        // A word starts at an ASCII letter or digit, or any Java identifier start other than '$'.
        // It continues over letters, digits and identifier parts, again excluding '$'. For
        // example, "foo$bar 42x" yields "foo", "bar" and "42x".
        int index = start;
        // The loop stops at exact equality, so it relies on start not exceeding end.
        while (index != end) {
            char c = text.charAt(index);

            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                    (Character.isJavaIdentifierStart(c) && c != '$')) {
                final int wordStart = index;

                ++index;
                while (index != end) {
                    c = text.charAt(index);

                    if ((c < 'a' || c > 'z') &&
                            (c < 'A' || c > 'Z') &&
                            (c < '0' || c > '9') &&
                            (!Character.isJavaIdentifierPart(c) || c == '$')) {
                        break;
                    }

                    ++index;
                }

                if (occurrence == null) {
                    occurrence = new WordOccurrence(text, wordStart, index, theKind);
                } else {
                    occurrence.init(text, wordStart, index, theKind);
                }

                // A false result is returned up, which makes processWords stop scanning as well.
                if (!processor.process(occurrence)) {
                    return false;
                }
            } else {
                ++index;
            }
        }

        // True once every character in start..end has been examined without the processor asking
        // to stop.
        return true;
    }
}
