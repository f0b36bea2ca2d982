// Stand-in for the IDE platform's WhiteSpaceFormattingStrategyAdapter: a language's say on which text the formatter takes as white space.
package com.intellij.psi.formatter;

import com.intellij.lang.ASTNode;

public class WhiteSpaceFormattingStrategyAdapter {
  /** Whether the node holds only white space; by default no node does. */
  public boolean containsWhitespacesOnly(ASTNode node) {
    return false;
  }
}
