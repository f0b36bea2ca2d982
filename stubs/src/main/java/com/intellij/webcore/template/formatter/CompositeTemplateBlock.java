// Stand-in for the IDE platform's CompositeTemplateBlock: a template formatter block made of given child blocks.
package com.intellij.webcore.template.formatter;

import com.intellij.formatting.Block;
import com.intellij.openapi.util.TextRange;

import java.util.List;

public class CompositeTemplateBlock implements Block {
  private final List<Block> mySubBlocks;

  public CompositeTemplateBlock(List<Block> subBlocks) {
    mySubBlocks = subBlocks;
  }

  /** From the start of the first child to the end of the last. */
  @Override
  public TextRange getTextRange() {
    return new TextRange(mySubBlocks.get(0).getTextRange().getStartOffset(),
                         mySubBlocks.get(mySubBlocks.size() - 1).getTextRange().getEndOffset());
  }

  @Override
  public List<Block> getSubBlocks() {
    return mySubBlocks;
  }
}
