// Stand-in for the IDE platform's SyntheticBlock: a formatter block grouping other blocks of markup, with the indent its children get.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.openapi.util.TextRange;

import java.util.List;

/**
 * Groups the given blocks under one range, from the first sub-block's start to the last one's end,
 * so an empty list makes getTextRange throw.
 */
public class SyntheticBlock implements Block {
  private final List<Block> mySubBlocks;
  private final Block myParent;
  private final XmlFormattingPolicy myPolicy;
  private final Indent myIndent;
  private final Indent myChildIndent;

  public SyntheticBlock(List<Block> subBlocks, Indent indent, Indent childIndent) {
    this(subBlocks, null, indent, null, childIndent);
  }

  public SyntheticBlock(List<Block> subBlocks, Block parent, Indent indent, XmlFormattingPolicy policy, Indent childIndent) {
    mySubBlocks = subBlocks;
    myParent = parent;
    myIndent = indent;
    myPolicy = policy;
    myChildIndent = childIndent;
  }

  public Block getParent() {
    return myParent;
  }

  public XmlFormattingPolicy getPolicy() {
    return myPolicy;
  }

  public Indent getChildIndent() {
    return myChildIndent;
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(mySubBlocks.get(0).getTextRange().getStartOffset(), mySubBlocks.get(mySubBlocks.size() - 1).getTextRange().getEndOffset());
  }

  @Override
  public List<Block> getSubBlocks() {
    return mySubBlocks;
  }

  @Override
  public Indent getIndent() {
    return myIndent;
  }
}
