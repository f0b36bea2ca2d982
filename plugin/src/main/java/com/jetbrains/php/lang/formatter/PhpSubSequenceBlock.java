package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Block;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

/**
 * A leaf block over part of one token, such as "else" and "if" of an "elseif" keyword: the range is given relative to
 * the token's start.
 */
public class PhpSubSequenceBlock implements Block {
  private final ASTNode myNode;
  private final TextRange myRangeInNode;

  public PhpSubSequenceBlock(@NotNull ASTNode node, @NotNull TextRange rangeInNode) {
    myNode = node;
    myRangeInNode = rangeInNode;
  }

  @Override
  public @NotNull TextRange getTextRange() {
    return myRangeInNode.shiftRight(myNode.getStartOffset());
  }

  @Override
  public boolean isLeaf() {
    return true;
  }
}
