/*
 * Splits PHP text into word occurrences for the word index, each tagged as code, comment, literal
 * or foreign language. processWords lexes the text once: identifiers, variables and keywords
 * become whole-token code words, while comment, string, HTML and other non-whitespace tokens are
 * cut into word runs by stripWords. Scanning stops as soon as the processor returns false. Any
 * exception is rethrown as an Error that shows the whole text with a marker at the failing token.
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
import com.jetbrains.php.lang.parser.PhpElementTypes;

public class PhpWordsScanner implements WordsScanner {
  private static final TokenSet tsCODE = TokenSet.orSet(
    TokenSet.create(PhpTokenTypes.IDENTIFIER, PhpTokenTypes.VARIABLE),
    PhpTokenTypes.tsKEYWORDS
  );

  public void processWords(final CharSequence fileText, final Processor<WordOccurrence> processor) {
    final Lexer lexer = new PhpLexer(false);
    // Declared outside the try so the catch block can report the last token seen.
    int tokenStart = -1, tokenEnd = -1;
    IElementType tokenType = null;
    String tokenText = null;
    try {
      lexer.start(fileText);
      WordOccurrence occurrence = null;
      while (lexer.getTokenType() != null) {
        tokenType = lexer.getTokenType();
        tokenStart = lexer.getTokenStart();
        tokenEnd = lexer.getTokenEnd();
        tokenText = lexer.getTokenText();
        // An empty token or one ending past the text fails here and is wrapped by the catch below
        // like any other exception.
        if (tokenEnd > fileText.length() || tokenStart >= tokenEnd) {
          throw new RuntimeException("Wrong token range (" + tokenStart + "," + tokenEnd + ") " + ", token " +
                                     lexer.getTokenType() + ":'" + tokenText);
        }

        if (tsCODE.contains(tokenType)) {
          // Drops the leading dollar so $foo at 10..14 is indexed as foo at 11..14; a
          // one-character token keeps its range.
          if (tokenType == PhpTokenTypes.VARIABLE && tokenEnd > tokenStart + 1 && fileText.charAt(tokenStart) == '$') {
            tokenStart++;
          }
          // One occurrence object is re-initialized for each code word rather than allocated anew.
          if (occurrence == null) {
            occurrence = new WordOccurrence(fileText, tokenStart, tokenEnd, WordOccurrence.Kind.CODE);
          } else {
            occurrence.init(fileText, tokenStart, tokenEnd, WordOccurrence.Kind.CODE);
          }
          if (!processor.process(occurrence)) {
            return;
          }
        }
        else if (PhpElementTypes.tsCOMMENTS.contains(tokenType)) {
          if (!stripWords(processor, fileText, tokenStart, tokenEnd, WordOccurrence.Kind.COMMENTS, occurrence)) {
            return;
          }
        }
        else if (PhpTokenTypes.tsSTRINGS.contains(tokenType)) {
          if (!stripWords(processor, fileText, tokenStart, tokenEnd, WordOccurrence.Kind.LITERALS, occurrence)) {
            return;
          }
        }
        else if (PhpTokenTypes.HTML == tokenType) {
          if (!stripWords(processor, fileText, tokenStart, tokenEnd, WordOccurrence.Kind.FOREIGN_LANGUAGE, occurrence)) {
            return;
          }
        }
        else if (tokenType == PhpTokenTypes.WHITE_SPACE) {
          // skip whitespace;
        }
        else {
          if (!stripWords(processor, fileText, tokenStart, tokenEnd, WordOccurrence.Kind.CODE, occurrence)) {
            return;
          }
        }
        lexer.advance();
      }
    }
    catch (Exception e) {
      // tokenEnd can exceed the text after a failed range check, so it is clamped before the text
      // is split around the marker.
      int position = Math.min(tokenEnd, fileText.length());
      Error throwable = new Error(e.getMessage() +
                                  " ..occurred @(" + tokenStart + "," + tokenEnd + ") " + tokenType + ":'" + tokenText + "'" +
                                  " while scanning file " + fileText.length() + ":" +
                                  "<<<" +
                                  fileText.subSequence(0, position) +
                                  "[[[PHP_LEXER_TO_POSITION_HERE]]]" +
                                  fileText.subSequence(position, fileText.length()) +
                                  ">>>");
      throwable.setStackTrace(e.getStackTrace());
      throw throwable;
    }
  }

  /**
   * Reports each word run in text[from, end) with the given kind. Runs start at an ASCII letter or
   * digit or a Java identifier start, and go on over ASCII alphanumerics and identifier parts,
   * with the dollar excluded from both. The loop ends only when offset equals end, so from must
   * not exceed end. Example: in // see $x_1 the runs are see and x_1.
   */
  private static boolean stripWords(final Processor<WordOccurrence> processor,
                                    final CharSequence tokenText,
                                    final int from,
                                    final int end,
                                    final WordOccurrence.Kind kind,
                                    WordOccurrence occurrence) {
    for (int offset = from; offset != end;) {
      char c = tokenText.charAt(offset);

      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
          || Character.isJavaIdentifierStart(c) && c != '$'
        ) {
        int wordStart = offset;

        while (true) {
          if (++offset == end) break;

          final char charAt = tokenText.charAt(offset);
          if ( !(charAt >= 'a' && charAt <= 'z' || charAt >= 'A' && charAt <= 'Z' || charAt >= '0' && charAt <= '9' ||
                 (Character.isJavaIdentifierPart(charAt) && charAt!='$')) ) {
            break;
          }
        }
        if (occurrence == null) {
          occurrence = new WordOccurrence(tokenText, wordStart, offset, kind);
        } else {
          occurrence.init(tokenText, wordStart, offset, kind);
        }

        if (!processor.process(occurrence)) {
          return false;
        }
      }
      else ++offset;
    }
    return true;
  }
}
