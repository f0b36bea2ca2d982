/*
 * Adapts the shared template formatting builder to Blade by telling it which PSI elements are
 * outer-language (BLADE_OUTER_TYPE) and markup (TEMPLATE_HTML_TEXT) elements, which files count as
 * template files, and which blocks to build. A whole data file in an XML-kind language gets a
 * BladeHtmlFileBlock. TEMPLATE_PHP_TEXT nodes get a BladePhpBlock and other template nodes a
 * BladeLeafBlock. Sub-block lists of synthetic blocks pass through
 * BladeSectionFormatHandler.patchBlocksWithSections, as those of the HTML file block do.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.SyntheticBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.jetbrains.php.blade.parser.BladeElementTypes;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BladeFormattingModelBuilder extends AbstractTemplateLanguageFormattingModelBuilder {
  @Override
  public Block createDataLanguageRootBlock(PsiElement dataElement,
                                           Language language,
                                           CodeStyleSettings settings,
                                           XmlFormattingPolicy xmlFormattingPolicy,
                                           PsiFile psiFile,
                                           final Indent indent) {
    // isKindOf also accepts languages derived from XML, such as HTML; non-file elements and other
    // languages fall back to the superclass root block.
    if (dataElement instanceof PsiFile && language.isKindOf(XMLLanguage.INSTANCE)) {
      return new BladeHtmlFileBlock(this, dataElement, xmlFormattingPolicy, indent);
    }

    return super.createDataLanguageRootBlock(dataElement, language, settings, xmlFormattingPolicy, psiFile, indent);
  }

  @Override
  protected Block createTemplateLanguageBlock(ASTNode node,
                                              CodeStyleSettings settings,
                                              XmlFormattingPolicy xmlFormattingPolicy,
                                              Indent indent,
                                              @Nullable Alignment alignment,
                                              @Nullable Wrap wrap) {
    // The alignment and wrap offered by the caller are passed to neither block.
    if (node.getElementType() == BladeTokenTypes.TEMPLATE_PHP_TEXT) {
      return new BladePhpBlock(node, settings, xmlFormattingPolicy, indent);
    }

    return new BladeLeafBlock(node, indent);
  }

  @Override
  protected SyntheticBlock createSyntheticBlock(List<Block> subBlocks,
                                                final Block parent,
                                                Indent indent,
                                                XmlFormattingPolicy policy,
                                                Indent childIndent) {
    // Patching runs before the superclass builds the synthetic block, so the block is built from
    // the regrouped list rather than the raw one.
    subBlocks = BladeSectionFormatHandler.patchBlocksWithSections(subBlocks);

    return super.createSyntheticBlock(subBlocks, parent, indent, policy, childIndent);
  }

  @Override
  protected boolean isTemplateFile(PsiFile file) {
    return file instanceof BladeFileImpl;
  }

  @Override
  public boolean isOuterLanguageElement(final PsiElement element) {
    ASTNode node = element.getNode();
    IElementType type = node.getElementType();
    return type == BladeElementTypes.BLADE_OUTER_TYPE;
  }

  @Override
  public boolean isMarkupLanguageElement(final PsiElement element) {
    ASTNode theNode = element.getNode();
    IElementType theType = theNode.getElementType();
    return theType == BladeTokenTypes.TEMPLATE_HTML_TEXT;
  }
}
