/*
 * Supplies the Smarty hooks of a template-language formatting model builder. It treats only Smarty
 * files as templates, recognises outer-language elements and markup text by element type, and
 * wraps each Smarty node in a SmartyBlock.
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
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.jetbrains.smarty.SmartyFile;
import com.jetbrains.smarty.lang.SmartyElementTypes;

import org.jetbrains.annotations.Nullable;

public class SmartyFormatter extends AbstractTemplateLanguageFormattingModelBuilder {
  @Override
  protected boolean isTemplateFile(PsiFile file) {
    return file instanceof SmartyFile;
  }

  @Override
  public boolean isOuterLanguageElement(PsiElement element) {
    // An element counts as outer-language only when its node type is the outer element type.
    return element.getNode().getElementType() == SmartyElementTypes.OUTER_ELEMENT_TYPE;
  }

  @Override
  public boolean isMarkupLanguageElement(PsiElement element) {
    IElementType elementType = element.getNode().getElementType();
    // Both template data and template HTML text count as markup.
    return elementType == SmartyElementTypes.TEMPLATE_DATA || elementType == SmartyElementTypes.TEMPLATE_HTML_TEXT;
 }

  protected Block createTemplateLanguageBlock(ASTNode node,
                                              final CodeStyleSettings settings,
                                              final Indent indent,
                                              @Nullable Alignment alignment,
                                              @Nullable Wrap wrap) {
    // The builder, settings and given indent, alignment and wrap are handed to the new block
    // unchanged.
    return new SmartyBlock(this, node, wrap, alignment, settings, indent);
  }
}
