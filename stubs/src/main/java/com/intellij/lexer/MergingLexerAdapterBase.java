// Stand-in for the IDE platform's MergingLexerAdapterBase: joins runs of tokens of the wrapped lexer into one token, as its merge function says.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Queries lazily take the wrapped token, advance and let the merge function consume its run; the
 * result ends at the wrapped lexer's next start.
 */
public abstract class MergingLexerAdapterBase extends DelegateLexer {
  private IElementType myTokenType;
  private int myState;
  private int myTokenStart;

  public MergingLexerAdapterBase(@NotNull Lexer original) {
    super(original);
  }

  public abstract MergeFunction getMergeFunction();

  @NotNull
  public Lexer getOriginal() {
    return getDelegate();
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    super.start(buffer, startOffset, endOffset, initialState);
    myTokenType = null;
  }

  @Override
  public int getState() {
    locateToken();
    return myState;
  }

  @Override
  public IElementType getTokenType() {
    locateToken();
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    locateToken();
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    locateToken();
    return myDelegate.getTokenStart();
  }

  @Override
  public void advance() {
    locateToken();
    myTokenType = null;
  }

  private void locateToken() {
    if (myTokenType != null) return;
    Lexer orig = myDelegate;
    myTokenType = orig.getTokenType();
    myTokenStart = orig.getTokenStart();
    myState = orig.getState();
    if (myTokenType == null) return;
    orig.advance();
    myTokenType = getMergeFunction().merge(myTokenType, orig);
  }
}
