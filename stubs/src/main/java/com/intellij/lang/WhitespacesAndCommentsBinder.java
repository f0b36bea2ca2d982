// Stand-in for the IDE platform's WhitespacesAndCommentsBinder: decides which edge whitespace and comments belong to a node.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

import java.util.List;

public interface WhitespacesAndCommentsBinder {
  /** Gives the text of the whitespace or comment token at an index of the list. */
  interface TokenTextGetter {
    CharSequence get(int i);
  }

  /** The index in tokens where the node edge goes: 0 is before all of them, tokens.size() after all. */
  int getEdgePosition(List<? extends IElementType> tokens, boolean atStreamEdge, TokenTextGetter getter);
}
