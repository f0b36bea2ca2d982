/*
 * Plugs Smarty files into the shared template formatting builder. The base class decides which
 * elements belong to the outer language and which are markup by calling the two predicates here.
 * It then calls the factory for nodes of the template language itself, which builds SmartyBlock
 * instances.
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
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.SmartyFile;
import com.jetbrains.smarty.lang.SmartyElementTypes;

import org.jetbrains.annotations.Nullable;

public class SmartyFormatter extends AbstractTemplateLanguageFormattingModelBuilder {

  @Override
  protected boolean isTemplateFile(PsiFile file) {
    // Only SmartyFile instances are formatted as templates; any other file type is not treated as
    // a Smarty template.
    return file instanceof SmartyFile;
  }

  @Override
  public boolean isOuterLanguageElement(PsiElement element) {
    return PhpPsiUtil.isOfType(element, SmartyElementTypes.OUTER_ELEMENT_TYPE);
  }

  @Override
  public boolean isMarkupLanguageElement(PsiElement element) {
    // Both TEMPLATE_DATA and TEMPLATE_HTML_TEXT count as markup, so text of either type is handed
    // to the markup formatter rather than to SmartyBlock.
    return PhpPsiUtil.isOfType(element, SmartyElementTypes.TEMPLATE_DATA, SmartyElementTypes.TEMPLATE_HTML_TEXT);
  }

  @Override
  protected Block createTemplateLanguageBlock(ASTNode node,
                                              CodeStyleSettings settings,
                                              XmlFormattingPolicy xmlFormattingPolicy,
                                              Indent indent,
                                              @Nullable Alignment alignment,
                                              @Nullable Wrap wrap) {
    // The builder itself is passed in along with the settings and policy, so each block can reach
    // the predicates above.
    return new SmartyBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
  }
}
