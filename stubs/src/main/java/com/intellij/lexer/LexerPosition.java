// Stand-in for the IDE platform's LexerPosition: a saved lexer offset and state to restore later.
package com.intellij.lexer;

public interface LexerPosition {
  int getOffset();

  int getState();
}
