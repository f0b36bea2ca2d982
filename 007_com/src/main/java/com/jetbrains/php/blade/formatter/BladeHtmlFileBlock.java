/*
 * Root block for the HTML/XML data tree of a whole Blade file, spanning the file's text range with
 * a fresh alignment and no wrap. Its children from TemplateXmlBlock are regrouped around section
 * directives, and a new child past the end defers to a trailing directive structure block.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.psi.PsiElement;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.webcore.template.formatter.TemplateXmlBlock;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class BladeHtmlFileBlock extends TemplateXmlBlock {

  public BladeHtmlFileBlock(BladeFormattingModelBuilder builder,
                            PsiElement dataElement,
                            XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    super(builder,
          dataElement.getNode(),
          null,
          Alignment.createAlignment(),
          xmlFormattingPolicy,
          indent,
          dataElement.getTextRange());
  }

  @Override
  protected List<Block> buildChildren() {
    List<Block> blocks = super.buildChildren();

    // patch @section ... @endsection
    return BladeSectionFormatHandler.patchBlocksWithSections(blocks);
  }

  @NotNull
  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    List<Block> subBlocks = this.getSubBlocks();

    // a new child after a directive block takes the attributes of that block's next child
    if (!subBlocks.isEmpty() && newChildIndex >= subBlocks.size()) {
      Block lastBlock = subBlocks.get(subBlocks.size() - 1);
      if (lastBlock instanceof BladeDirectiveStructureBlock) {
        List<Block> lastBlockSubBlocks = lastBlock.getSubBlocks();

        return lastBlock.getChildAttributes(lastBlockSubBlocks.size());
      }
    }

    return super.getChildAttributes(newChildIndex);
  }
}
