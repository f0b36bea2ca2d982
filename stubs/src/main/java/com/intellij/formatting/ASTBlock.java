// Stand-in for the IDE platform's ASTBlock: a formatter block built over a tree node.
package com.intellij.formatting;

import com.intellij.lang.ASTNode;

public interface ASTBlock extends Block {
  ASTNode getNode();
}
