// Stand-in for the IDE platform's PairedBraceMatcherAdapter: a brace matcher for one language built on a PairedBraceMatcher.
package com.intellij.codeInsight.highlighting;

import com.intellij.lang.BracePair;
import com.intellij.lang.Language;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PairedBraceMatcherAdapter {
  private final PairedBraceMatcher myMatcher;
  private final Language myLanguage;

  public PairedBraceMatcherAdapter(@NotNull PairedBraceMatcher matcher, @NotNull Language language) {
    myMatcher = matcher;
    myLanguage = language;
  }

  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  /** The pair whose left (or right) brace is the type, or null. */
  public @Nullable BracePair findPair(boolean left, @NotNull IElementType type) {
    for (BracePair pair : myMatcher.getPairs()) {
      if ((left ? pair.getLeftBraceType() : pair.getRightBraceType()) == type) return pair;
    }
    return null;
  }

  public boolean isPairedBracesAllowedBeforeType(@NotNull IElementType lbraceType, @Nullable IElementType contextType) {
    return myMatcher.isPairedBracesAllowedBeforeType(lbraceType, contextType);
  }

  public @NotNull PairedBraceMatcher getPairedBraceMatcher() {
    return myMatcher;
  }

  public boolean isLBraceToken(@NotNull com.intellij.openapi.editor.highlighter.HighlighterIterator iterator, @NotNull CharSequence fileText,
                               @NotNull com.intellij.openapi.fileTypes.FileType fileType) {
    return findPair(true, iterator.getTokenType()) != null;
  }

  public boolean isRBraceToken(@NotNull com.intellij.openapi.editor.highlighter.HighlighterIterator iterator, @NotNull CharSequence fileText,
                               @NotNull com.intellij.openapi.fileTypes.FileType fileType) {
    return findPair(false, iterator.getTokenType()) != null;
  }

  /** Braces of one language share a group; a token that is no brace of it has none (-1). */
  public int getBraceTokenGroupId(@NotNull IElementType tokenType) {
    return findPair(true, tokenType) != null || findPair(false, tokenType) != null ? myLanguage.hashCode() : -1;
  }
}
