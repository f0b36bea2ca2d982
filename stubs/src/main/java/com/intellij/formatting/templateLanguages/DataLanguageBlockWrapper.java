// Stand-in for the IDE platform's DataLanguageBlockWrapper: a block of the data language (e.g. HTML) set among template language blocks.
package com.intellij.formatting.templateLanguages;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

import java.util.List;

/**
 * Every call, getSubBlocks and getSpacing included, goes straight to the wrapped block here, so
 * its children come back unwrapped; in the IDE platform this wrapper wraps the original's children
 * in wrappers of their own.
 */
public class DataLanguageBlockWrapper implements ASTBlock, BlockWithParent {
  private final Block myOriginal;
  private BlockWithParent myParent;

  public DataLanguageBlockWrapper(Block original) {
    myOriginal = original;
  }

  public Block getOriginal() {
    return myOriginal;
  }

  @Override
  public ASTNode getNode() {
    return myOriginal instanceof ASTBlock ? ((ASTBlock)myOriginal).getNode() : null;
  }

  @Override
  public TextRange getTextRange() {
    return myOriginal.getTextRange();
  }

  @Override
  public List<Block> getSubBlocks() {
    return myOriginal.getSubBlocks();
  }

  @Override
  public Wrap getWrap() {
    return myOriginal.getWrap();
  }

  @Override
  public Indent getIndent() {
    return myOriginal.getIndent();
  }

  @Override
  public Alignment getAlignment() {
    return myOriginal.getAlignment();
  }

  @Override
  public Spacing getSpacing(Block child1, Block child2) {
    return myOriginal.getSpacing(child1, child2);
  }

  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    return myOriginal.getChildAttributes(newChildIndex);
  }

  @Override
  public boolean isLeaf() {
    return myOriginal.isLeaf();
  }

  @Override
  public BlockWithParent getParent() {
    return myParent;
  }

  @Override
  public void setParent(BlockWithParent newParent) {
    myParent = newParent;
  }
}
