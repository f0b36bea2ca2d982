// Stand-in for the IDE platform's TemplateLanguageBlock: a template language's formatter block, with the data language blocks that fall in it.
package com.intellij.formatting.templateLanguages;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class TemplateLanguageBlock extends AbstractBlock implements BlockWithParent {
  private final TemplateLanguageBlockFactory myBlockFactory;
  private final CodeStyleSettings mySettings;
  private final List<DataLanguageBlockWrapper> myForeignChildren;
  private BlockWithParent myParent;

  protected TemplateLanguageBlock(ASTNode node, Wrap wrap, Alignment alignment, TemplateLanguageBlockFactory blockFactory,
                                  CodeStyleSettings settings, List<DataLanguageBlockWrapper> foreignChildren) {
    super(node, wrap, alignment);
    myBlockFactory = blockFactory;
    mySettings = settings;
    myForeignChildren = foreignChildren == null ? new ArrayList<>() : foreignChildren;
  }

  /** The element type of the data language's text inside the template. */
  protected abstract IElementType getTemplateTextElementType();

  /**
   * A block for each child node that is not blank and not template text; each data language block lying inside a child's range
   * goes to that child, the rest sit here in text order.
   */
  @Override
  protected List<Block> buildChildren() {
    List<DataLanguageBlockWrapper> foreign = new ArrayList<>(myForeignChildren);
    List<Block> result = new ArrayList<>();
    for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (!shouldBuildBlockFor(child)) continue;
      TextRange range = child.getTextRange();
      List<DataLanguageBlockWrapper> inside = new ArrayList<>();
      foreign.removeIf(w -> range.contains(w.getTextRange()) && inside.add(w));
      TemplateLanguageBlock block = myBlockFactory.createTemplateLanguageBlock(child, createChildWrap(child), createChildAlignment(child),
                                                                                inside, mySettings);
      block.setParent(this);
      result.add(block);
    }
    for (DataLanguageBlockWrapper wrapper : foreign) {
      wrapper.setParent(this);
      result.add(wrapper);
    }
    result.sort(Comparator.comparingInt(b -> b.getTextRange().getStartOffset()));
    return result;
  }

  protected boolean shouldBuildBlockFor(ASTNode childNode) {
    return childNode.getElementType() != getTemplateTextElementType() && childNode.getElementType() != TokenType.WHITE_SPACE &&
           childNode.getTextLength() > 0;
  }

  protected Wrap createChildWrap(ASTNode child) {
    return null;
  }

  protected Alignment createChildAlignment(ASTNode child) {
    return null;
  }

  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  protected List<DataLanguageBlockWrapper> getForeignChildren() {
    return myForeignChildren;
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
