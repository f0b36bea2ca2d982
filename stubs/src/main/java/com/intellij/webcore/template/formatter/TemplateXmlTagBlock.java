// Stand-in for the IDE platform's TemplateXmlTagBlock: the block of a markup tag set among a template language's blocks.
package com.intellij.webcore.template.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.formatter.xml.XmlBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;

public class TemplateXmlTagBlock extends XmlBlock {
  public TemplateXmlTagBlock(ASTNode node, Wrap wrap, Alignment alignment, XmlFormattingPolicy policy, Indent indent, TextRange textRange) {
    super(node, wrap, alignment, policy, indent, textRange);
  }
}
