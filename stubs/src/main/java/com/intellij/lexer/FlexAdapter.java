// Stand-in for the IDE platform's FlexAdapter: runs a JFlex-generated lexer as a Lexer, one token ahead.
package com.intellij.lexer;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

public class FlexAdapter extends LexerBase {
  private final FlexLexer myFlex;
  private IElementType myTokenType;
  private CharSequence myText;
  private int myTokenStart;
  private int myTokenEnd;
  private int myBufferEnd;
  private int myState;
  private boolean myFailed;

  public FlexAdapter(@NotNull FlexLexer flex) {
    myFlex = flex;
  }

  public FlexLexer getFlex() {
    return myFlex;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myText = buffer;
    myTokenStart = myTokenEnd = startOffset;
    myBufferEnd = endOffset;
    myFailed = false;
    myFlex.reset(myText, startOffset, endOffset, initialState);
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
    return myTokenEnd;
  }

  @Override
  public void advance() {
    locateToken();
    myTokenType = null;
  }

  @NotNull
  @Override
  public CharSequence getBufferSequence() {
    return myText;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }

  protected void locateToken() {
    if (myTokenType != null) return;
    myTokenStart = myTokenEnd;
    if (myFailed) return;
    try {
      myState = myFlex.yystate();
      myTokenType = myFlex.advance();
      myTokenEnd = myFlex.getTokenEnd();
    }
    catch (IOException | Error | RuntimeException e) {
      // A failing scanner gives the rest of the text as one bad character token, then ends.
      myFailed = true;
      // This stub logs nothing when the scanner fails, unlike the platform's FlexAdapter, which
      // logs a warning with the exception.
      myTokenType = myTokenStart < myBufferEnd ? TokenType.BAD_CHARACTER : null;
      myTokenEnd = myBufferEnd;
    }
  }

  @Override
  public String toString() {
    return "FlexAdapter for " + myFlex.getClass().getName();
  }
}
