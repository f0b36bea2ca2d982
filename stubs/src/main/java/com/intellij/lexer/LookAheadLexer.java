// Stand-in for the IDE platform's LookAheadLexer: lets a subclass read several base tokens ahead and emit its own tokens for them.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayDeque;

public class LookAheadLexer extends LexerBase {
  private record Token(int start, int end, IElementType type, int state) {}

  private final Lexer myBaseLexer;
  private final ArrayDeque<Token> myQueue = new ArrayDeque<>();
  private int myLastOffset;
  private int myLastState;
  private int myTokenStart;
  private int myState;

  public LookAheadLexer(@NotNull Lexer baseLexer) {
    myBaseLexer = baseLexer;
  }

  /**
   * This stub ignores the capacity and lets its queue grow as tokens are added, while the
   * platform's LookAheadLexer uses it to size its token cache.
   */
  public LookAheadLexer(@NotNull Lexer baseLexer, int capacity) {
    this(baseLexer);
  }

  @NotNull
  protected Lexer getBaseLexer() {
    return myBaseLexer;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBaseLexer.start(buffer, startOffset, endOffset, initialState);
    myQueue.clear();
    myLastOffset = startOffset;
    myLastState = initialState;
  }

  private Token current() {
    if (myQueue.isEmpty() && myBaseLexer.getTokenType() != null) {
      myLastState = myBaseLexer.getState();
      lookAhead(myBaseLexer);
    }
    return myQueue.peekFirst();
  }

  protected void lookAhead(@NotNull Lexer baseLexer) {
    advanceLexer(baseLexer);
  }

  protected void advanceLexer(@NotNull Lexer lexer) {
    advanceAs(lexer, lexer.getTokenType());
  }

  protected void advanceAs(@NotNull Lexer lexer, IElementType type) {
    addToken(lexer.getTokenEnd(), type);
    lexer.advance();
  }

  protected void addToken(IElementType type) {
    addToken(myBaseLexer.getTokenEnd(), type);
  }

  protected void addToken(int endOffset, IElementType type) {
    if (endOffset <= myLastOffset && type != null) return;
    myQueue.addLast(new Token(myLastOffset, endOffset, type, myLastState));
    myLastOffset = endOffset;
  }

  @Override
  public int getState() {
    Token t = current();
    return t == null ? myBaseLexer.getState() : t.state();
  }

  @Override
  public IElementType getTokenType() {
    Token t = current();
    return t == null ? null : t.type();
  }

  @Override
  public int getTokenStart() {
    Token t = current();
    return t == null ? myBaseLexer.getTokenStart() : t.start();
  }

  @Override
  public int getTokenEnd() {
    Token t = current();
    return t == null ? myBaseLexer.getTokenEnd() : t.end();
  }

  @Override
  public void advance() {
    if (current() != null) myQueue.removeFirst();
  }

  @NotNull
  @Override
  public CharSequence getBufferSequence() {
    return myBaseLexer.getBufferSequence();
  }

  @Override
  public int getBufferEnd() {
    return myBaseLexer.getBufferEnd();
  }
}
