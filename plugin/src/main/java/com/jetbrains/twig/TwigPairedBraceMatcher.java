/*
 * Lists the Twig token pairs that the editor treats as matching braces: round, square and curly
 * brackets plus the print-block delimiters. Closing braces may be paired before any token, and a
 * construct starts at its opening brace.
 */
package com.jetbrains.twig;

import com.intellij.lang.BracePair;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TwigPairedBraceMatcher implements PairedBraceMatcher {

  /**
   * The false flag marks none of these pairs as structural.
   */
  private static final BracePair[] PAIRS = new BracePair[]{
    new BracePair(TwigTokenTypes.LBRACE, TwigTokenTypes.RBRACE, false),
    new BracePair(TwigTokenTypes.LBRACE_SQ, TwigTokenTypes.RBRACE_SQ, false),
    new BracePair(TwigTokenTypes.LBRACE_CURL, TwigTokenTypes.RBRACE_CURL, false),
    new BracePair(TwigTokenTypes.PRINT_BLOCK_START, TwigTokenTypes.PRINT_BLOCK_END, false)
  };

  @Override
  public BracePair[] getPairs() {
    return PAIRS;
  }

  @Override
  public boolean isPairedBracesAllowedBeforeType(@NotNull IElementType lbraceType, @Nullable IElementType tokenType) {
    // Allows a paired closing brace before any following token type.
    return true;
  }

  @Override
  public int getCodeConstructStart(PsiFile file, int openingBraceOffset) {
    // The code construct starts at the opening brace itself.
    return openingBraceOffset;
  }
}
