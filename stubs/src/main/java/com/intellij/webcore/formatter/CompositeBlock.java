// Stand-in for the IDE platform's CompositeBlock: a formatter block made of given child blocks, spaced by a strategy.
package com.intellij.webcore.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import com.intellij.openapi.util.TextRange;

import java.util.List;

public class CompositeBlock implements Block {
  private final List<Block> myChildren;
  private final SpacingStrategy mySpacingStrategy;
  private final Alignment myAlignment;

  public CompositeBlock(List<Block> children, SpacingStrategy spacingStrategy, Alignment alignment) {
    myChildren = children;
    mySpacingStrategy = spacingStrategy;
    myAlignment = alignment;
  }

  /** From the start of the first child to the end of the last. */
  @Override
  public TextRange getTextRange() {
    return new TextRange(myChildren.get(0).getTextRange().getStartOffset(),
                         myChildren.get(myChildren.size() - 1).getTextRange().getEndOffset());
  }

  @Override
  public List<Block> getSubBlocks() {
    return myChildren;
  }

  @Override
  public Alignment getAlignment() {
    return myAlignment;
  }

  @Override
  public Spacing getSpacing(Block child1, Block child2) {
    return mySpacingStrategy == null ? null : mySpacingStrategy.getSpacing(child1, child2);
  }
}
