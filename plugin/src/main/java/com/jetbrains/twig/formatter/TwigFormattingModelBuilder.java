/*
 * Connects Twig to the template-language formatter framework. It says which files are Twig
 * templates and tells outer-language and markup elements apart by element type. It wraps Twig
 * nodes in TwigBlock so that block's spacing and indent rules apply.
 */
package com.jetbrains.twig.formatter;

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
import com.jetbrains.twig.TwigElementTypes;
import com.jetbrains.twig.TwigFile;

public class TwigFormattingModelBuilder extends AbstractTemplateLanguageFormattingModelBuilder {
  @Override
  protected boolean isTemplateFile(PsiFile file) {
    return file instanceof TwigFile;
  }

  @Override
  public boolean isOuterLanguageElement(PsiElement element) {
    // Decided by element type alone; only OUTER_ELEMENT_TYPE counts.
    return element.getNode().getElementType() == TwigElementTypes.OUTER_ELEMENT_TYPE;
  }

  @Override
  public boolean isMarkupLanguageElement(PsiElement element) {
    final IElementType theType = element.getNode().getElementType();
    // Either of the two template-text types counts as markup.
    return (theType == TwigElementTypes.TEMPLATE_HTML_TEXT || theType == TwigElementTypes.TEMPLATE_DATA);
  }

  @Override
  protected Block createTemplateLanguageBlock(ASTNode node, CodeStyleSettings settings, Indent indent, Alignment alignment, Wrap wrap) {
    // Wrap and alignment swap places here to match the parameter order of TwigBlock's constructor.
    return new TwigBlock(this, node, wrap, alignment, settings, indent);
  }
}
