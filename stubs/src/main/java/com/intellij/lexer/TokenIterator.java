// Stand-in for the IDE platform's TokenIterator: read access to the tokens already lexed, for a restarting lexer.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

public interface TokenIterator {
  int getStartOffset(int index);

  int getEndOffset(int index);

  IElementType getType(int index);

  int getState(int index);

  int getTokenCount();

  int initialTokenIndex();
}
