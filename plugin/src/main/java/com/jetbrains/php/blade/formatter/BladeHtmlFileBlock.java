/*
 * Root block for the HTML side of a Blade file, created by
 * BladeFormattingModelBuilder.createDataLanguageRootBlock. It keeps the builder so that
 * buildChildren can pass the base children through the directive patching. It also lets Blade HTML
 * nested inside HTML use this formatter. Child attributes for a position past the last child are
 * taken from a trailing directive structure block.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.xml.template.formatter.TemplateXmlBlock;
import com.jetbrains.php.blade.html.BladeHTMLLanguage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This class is needed to allow using of BladeDirectiveFormattingStack.patchBlocksWithStructureDirectives when blocks built for existing PsiTree,
 * without any subsequent 'mergeWithTemplateBlocks'
 */
final class BladeHtmlFileBlock extends TemplateXmlBlock {
  private final BladeFormattingModelBuilder myBuilder;

  BladeHtmlFileBlock(BladeFormattingModelBuilder builder,
                     PsiElement dataElement,
                     XmlFormattingPolicy xmlFormattingPolicy,
                     Indent indent) {
    // The block has no parent and gets a fresh alignment. It spans the element's whole text range.
    super(builder, dataElement.getNode(), null, Alignment.createAlignment(), xmlFormattingPolicy, indent, dataElement.getTextRange());
    myBuilder = builder;
  }

  // Blade HTML nested inside HTML is formatted by this formatter as well
  @Override
  protected boolean useMyFormatter(@NotNull Language myLanguage, @NotNull Language childLanguage, @NotNull PsiElement childPsi) {
    return (myLanguage == HTMLLanguage.INSTANCE && childLanguage == BladeHTMLLanguage.INSTANCE) ||
           super.useMyFormatter(myLanguage, childLanguage, childPsi);
  }

  @Override
  protected List<Block> buildChildren() {
    List<Block> blocks = super.buildChildren();
    return BladeDirectiveFormattingStack.patchBlocksWithStructureDirectives(blocks, myBuilder);
  }

  @Override
  public @NotNull ChildAttributes getChildAttributes(int newChildIndex) {
    final List<Block> subBlocks = getSubBlocks();
    // This case applies only to an append position, an index at or past the child count, when
    // children exist.
    if (!subBlocks.isEmpty() && newChildIndex >= subBlocks.size()) {
      Block lastBlock = subBlocks.get(subBlocks.size() - 1);
      if (lastBlock instanceof BladeDirectiveStructureBlock) {
        List<Block> lastBlockSubBlocks = lastBlock.getSubBlocks();
        // The last block is asked for attributes as if appending inside it. For example, with 3
        // sub-blocks and newChildIndex 3, a trailing BladeDirectiveStructureBlock with 2 children
        // is queried at index 2.
        return lastBlock.getChildAttributes(lastBlockSubBlocks.size());
      }
    }

    return super.getChildAttributes(newChildIndex);
  }
}
