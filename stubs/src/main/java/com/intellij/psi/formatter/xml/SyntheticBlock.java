// Stand-in for the IDE platform's SyntheticBlock: a formatter block grouping other blocks of markup, with the indent its children get.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.openapi.util.TextRange;

import java.util.List;

public class SyntheticBlock implements Block {
  private final List<Block> mySubBlocks;
  private final Indent myIndent;
  private final Indent myChildIndent;

  public SyntheticBlock(List<Block> subBlocks, Indent indent, Indent childIndent) {
    mySubBlocks = subBlocks;
    myIndent = indent;
    myChildIndent = childIndent;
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
