package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import com.intellij.xml.template.formatter.TemplateXmlBlock;

/**
 * The block of a markup part of a PHP file, built by the PHP formatting model builder so the PHP
 * parts inside it become PHP blocks.
 */
class PhpXmlBlock extends TemplateXmlBlock {
  PhpXmlBlock(AbstractXmlTemplateFormattingModelBuilder builder, ASTNode node, Wrap wrap, Alignment alignment,
              XmlFormattingPolicy policy, Indent indent, TextRange textRange) {
    super(builder, node, wrap, alignment, policy, indent, textRange);
  }
}
