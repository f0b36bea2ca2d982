// Stand-in for the IDE platform's WhitespacesBinders: the usual edge binders.
package com.intellij.lang;

public final class WhitespacesBinders {
  /** Leaves whitespace and comments before a node outside it. */
  public static final WhitespacesAndCommentsBinder DEFAULT_LEFT_BINDER = (tokens, atStreamEdge, getter) -> tokens.size();
  /** Leaves whitespace and comments after a node outside it. */
  public static final WhitespacesAndCommentsBinder DEFAULT_RIGHT_BINDER = (tokens, atStreamEdge, getter) -> 0;
  /** Takes whitespace and comments before a node into it. */
  public static final WhitespacesAndCommentsBinder GREEDY_LEFT_BINDER = (tokens, atStreamEdge, getter) -> 0;
  /** Takes whitespace and comments after a node into it. */
  public static final WhitespacesAndCommentsBinder GREEDY_RIGHT_BINDER = (tokens, atStreamEdge, getter) -> tokens.size();

  private WhitespacesBinders() {
  }
}
