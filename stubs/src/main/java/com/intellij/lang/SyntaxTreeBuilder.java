// Stand-in for the IDE platform's SyntaxTreeBuilder: the token stream and markers a parser works with.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Declares only part of the platform's builder; for example setTokenTypeRemapper,
 * getLatestDoneMarker and rawAdvanceLexer are not declared in this stub.
 */
public interface SyntaxTreeBuilder {
  @NotNull CharSequence getOriginalText();

  void advanceLexer();

  @Nullable IElementType getTokenType();

  void remapCurrentToken(IElementType type);

  @Nullable IElementType lookAhead(int steps);

  @Nullable IElementType rawLookup(int steps);

  int rawTokenTypeStart(int steps);

  int rawTokenIndex();

  @Nullable String getTokenText();

  int getCurrentOffset();

  @NotNull Marker mark();

  void error(@NotNull String messageText);

  boolean eof();

  @NotNull List<? extends Production> getProductions();

  void setDebugMode(boolean dbgMode);

  /** A finished or started piece of the tree being built. */
  interface Production {
    IElementType getTokenType();

    int getStartOffset();

    int getEndOffset();
  }

  interface Marker {
    @NotNull Marker precede();

    void drop();

    void rollbackTo();

    void done(@NotNull IElementType type);

    void collapse(@NotNull IElementType type);

    void doneBefore(@NotNull IElementType type, @NotNull Marker before);

    void doneBefore(@NotNull IElementType type, @NotNull Marker before, @NotNull String errorMessage);

    void errorBefore(@NotNull String message, @NotNull Marker before);

    void error(@NotNull String message);

    void setCustomEdgeTokenBinders(@Nullable WhitespacesAndCommentsBinder left, @Nullable WhitespacesAndCommentsBinder right);
  }
}
