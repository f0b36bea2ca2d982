/*
 * Tokenizes PHP for editor highlighting: a base lexer splits the text, and string-literal layers
 * re-lex double- and single-quoted literal tokens. The editor may restart lexing mid-file only
 * from states 2, 6 and 12. On a restart in state 12, start scans earlier tokens for the heredoc
 * opener and hands its tag name to the flex lexer before delegating. getTokenType then swaps two
 * PHPDoc token types for their editor variants.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.FlexLexer;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.lexer.RestartableLexer;
import com.intellij.lexer.TokenIterator;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpStringLiteralLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import org.jetbrains.annotations.NotNull;

public abstract class BasicPhpHighlightingLexer extends LayeredLexer implements RestartableLexer {
  public BasicPhpHighlightingLexer(Lexer baseLexer) {
    // With no base lexer given, a flex PHP lexer is wrapped in a merging adapter that joins
    // adjacent tokens listed in PhpLexer.ourTokensToMerge.
    super(baseLexer == null ? new MergingLexerAdapter(new FlexAdapter(new _PhpLexer(true, true, true)), PhpLexer.ourTokensToMerge) : baseLexer);
    // Each layer is registered for exactly the literal token type it was built with.
    registerLayer(new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL, 2), new IElementType[] {PhpTokenTypes.STRING_LITERAL});
    registerLayer(new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1), new IElementType[] {PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE});
  }

  public int getStartState() {
    return 0;
  }

  // lexer states from which highlighting may be restarted
  public boolean isRestartableState(int state) {
    return state == 2 || state == 6 || state == 12;
  }

  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState, TokenIterator tokenIterator) {
    //if this is heredoc let's define current requested tagName and set it to _PhpLexer
    if (initialState == 12 &&
        tokenIterator.initialTokenIndex() + 1 < tokenIterator.getTokenCount()) {
      String currentTagName = null;
      // Walks back from the restart token to the nearest HEREDOC_START whose following token is in
      // state 16. If none is found, the tag name stays null and null is still passed on.
      for(int index = tokenIterator.initialTokenIndex(); index >= 0; index--) {
        if (tokenIterator.getType(index) == PhpTokenTypes.HEREDOC_START && tokenIterator.getState(index + 1) == 16) {
          CharSequence heredocStart = buffer.subSequence(tokenIterator.getStartOffset(index), tokenIterator.getEndOffset(index));

          currentTagName = heredocStart.toString();
          // skip the "<<<" or "b<<<" prefix
          currentTagName = currentTagName.substring(currentTagName.charAt(0) == '<' ? 3 : 4).trim();
          break;
        }
      }

      // These casts assume myDelegate is the merging adapter over a FlexAdapter that the
      // constructor builds by default. A base lexer of another shape throws ClassCastException
      // here.
      FlexAdapter adapter = (FlexAdapter)((MergingLexerAdapter)myDelegate).getDelegate();
      FlexLexer lexer = adapter.getFlex();
      if (lexer instanceof _PhpLexer) {
        ((_PhpLexer)lexer).getHdManager().setCurrentTagName(currentTagName);
      }
    }

    // The token iterator serves only the tag lookup above; lexing itself uses the plain
    // four-argument start.
    super.start(buffer, startOffset, endOffset, initialState);
  }

  public IElementType getTokenType() {
    IElementType result = super.getTokenType();

    // The PHPDoc identifier and tag-name tokens are replaced by their editor variants, so the
    // editor sees those types instead.
    if (result == PhpDocTokenTypes.DOC_IDENTIFIER) {
      result = PhpDocTokenTypes.DOC_IDENTIFIER_FOR_EDITOR;
    } else if (result == PhpDocTokenTypes.DOC_TAG_NAME) {
      result = PhpDocTokenTypes.DOC_TAG_NAME_FOR_EDITOR;
    }

    return result;
  }
}
