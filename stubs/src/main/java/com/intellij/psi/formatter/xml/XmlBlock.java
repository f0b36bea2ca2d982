// Stand-in for the IDE platform's XmlBlock: a formatter block over a markup node, with a block for each non-blank child node.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.formatter.common.AbstractBlock;

import java.util.ArrayList;
import java.util.List;

public class XmlBlock extends AbstractBlock {
  protected final XmlFormattingPolicy myXmlFormattingPolicy;
  private final Indent myIndent;
  private final TextRange myTextRange;

  public XmlBlock(ASTNode node, Wrap wrap, Alignment alignment, XmlFormattingPolicy policy, Indent indent, TextRange textRange) {
    super(node, wrap, alignment);
    myXmlFormattingPolicy = policy;
    myIndent = indent;
    myTextRange = textRange;
  }

  public XmlFormattingPolicy getPolicy() {
    return myXmlFormattingPolicy;
  }

  @Override
  public TextRange getTextRange() {
    return myTextRange != null ? myTextRange : super.getTextRange();
  }

  @Override
  public Indent getIndent() {
    return myIndent;
  }

  /** Whether a child in another language is still formatted by this block's formatter. */
  protected boolean useMyFormatter(Language myLanguage, Language childLanguage, PsiElement childPsi) {
    return myLanguage == childLanguage;
  }

  /** The block for a child node. */
  protected Block createChildBlock(ASTNode child) {
    return new XmlBlock(child, null, null, myXmlFormattingPolicy, Indent.getNoneIndent(), null);
  }

  @Override
  protected List<Block> buildChildren() {
    List<Block> result = new ArrayList<>();
    TextRange range = getTextRange();
    for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getTextLength() == 0 || child.getText().trim().isEmpty() || !range.contains(child.getTextRange())) continue;
      result.add(createChildBlock(child));
    }
    return result;
  }
}
