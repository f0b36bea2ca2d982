// Stand-in for the IDE platform's TemplateXmlBlock (XML template formatter): a markup block whose child blocks come from the template builder.
package com.intellij.xml.template.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.formatter.xml.XmlBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;

/**
 * Routes each child node's block through the builder, with no indent, wrap, alignment or text
 * range given.
 */
public class TemplateXmlBlock extends XmlBlock {
  private final AbstractXmlTemplateFormattingModelBuilder myBuilder;

  public TemplateXmlBlock(AbstractXmlTemplateFormattingModelBuilder builder, ASTNode node, Wrap wrap, Alignment alignment,
                          XmlFormattingPolicy policy, Indent indent, TextRange textRange) {
    super(node, wrap, alignment, policy, indent, textRange);
    myBuilder = builder;
  }

  @Override
  protected Block createChildBlock(ASTNode child) {
    return myBuilder.createXmlBlock(child, null, null, getPolicy(), Indent.getNoneIndent(), null);
  }
}
