// Stand-in for the IDE platform's MergingLexerAdapter: joins each run of adjacent tokens of one type from a set into one token.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

public class MergingLexerAdapter extends MergingLexerAdapterBase {
  private final MergeFunction myMergeFunction;

  public MergingLexerAdapter(@NotNull Lexer original, @NotNull TokenSet tokensToMerge) {
    super(original);
    myMergeFunction = (type, lexer) -> {
      if (tokensToMerge.contains(type)) {
        while (lexer.getTokenType() == type) lexer.advance();
      }
      return type;
    };
  }

  @Override
  public MergeFunction getMergeFunction() {
    return myMergeFunction;
  }
}
