/*
 * Connects Smarty templates to the shared template-language formatting model. The inherited
 * builder calls these hooks to recognise Smarty files, to sort each PSI element into
 * outer-language content, markup text or Smarty code, and to build a SmartyBlock for each template
 * node it formats. The builder's other logic stays in the base class.
 */
package com.jetbrains.smarty.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.jetbrains.smarty.SmartyFile;
import com.jetbrains.smarty.lang.SmartyElementTypes;

import org.jetbrains.annotations.Nullable;

public class SmartyFormatter extends AbstractTemplateLanguageFormattingModelBuilder{
  @Override
  protected boolean isTemplateFile(PsiFile file) {
    return file instanceof SmartyFile;
  }

  @Override
  public boolean isOuterLanguageElement(PsiElement element) {
    // Element types are compared by identity, so only the exact OUTER_ELEMENT_TYPE instance counts
    // as outer content.
    return element.getNode().getElementType() == SmartyElementTypes.OUTER_ELEMENT_TYPE;
  }

  @Override
  public boolean isMarkupLanguageElement(PsiElement element) {
    IElementType elementType = element.getNode().getElementType();
    // Both the template data type and the HTML text type count as markup.
    return elementType == SmartyElementTypes.TEMPLATE_DATA || elementType == SmartyElementTypes.TEMPLATE_HTML_TEXT;
  }

  @Override
  protected Block createTemplateLanguageBlock(ASTNode node, CodeStyleSettings settings,
                                              XmlFormattingPolicy policy, Indent childIndent,
                                              @Nullable Alignment alignment, @Nullable Wrap wrap) {
    // The new block receives this builder, the node and the parent's child indent. Note that wrap
    // comes before alignment here, which is the reverse of this method's own parameter order.
    return new SmartyBlock(this, node, wrap, alignment, settings, policy, childIndent);
  }
}
