// Stand-in for the IDE platform's AbstractBlock: a formatter block over an AST node.
package com.intellij.psi.formatter.common;

import com.intellij.formatting.Block;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

public abstract class AbstractBlock implements Block {
  protected final ASTNode myNode;

  protected AbstractBlock(ASTNode node) {
    myNode = node;
  }

  public ASTNode getNode() {
    return myNode;
  }

  @Override
  public TextRange getTextRange() {
    return myNode.getTextRange();
  }
}
