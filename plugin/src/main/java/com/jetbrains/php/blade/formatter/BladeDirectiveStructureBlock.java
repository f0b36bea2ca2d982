/*
 * Composite wrapper for one directive structure, built only through the two static helpers, which
 * skip null or empty lists. One helper appends the wrapper to a list, and the other hands it to
 * the formatting stack as content. The wrapper sits at no indent. For a new child it reports the
 * normal indent inside the body, and no indent at index 0 or after a closed structure.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.webcore.template.formatter.CompositeTemplateBlock;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps all directive starts and ends to a wrapper block.
 */
class BladeDirectiveStructureBlock extends CompositeTemplateBlock {
  static void flushToBladeDirectiveStructureBlock(@Nullable List<Block> sectionContents, @NotNull List<Block> listToAddTo) {
    if (sectionContents != null && !sectionContents.isEmpty()) {
      listToAddTo.add(new BladeDirectiveStructureBlock(sectionContents));
    }
  }

  static void flushToBladeDirectiveStructureBlockToContent(@Nullable List<Block> sectionContents,
                                                           @NotNull BladeDirectiveFormattingStack stack) {
    if (sectionContents != null && !sectionContents.isEmpty()) {
      stack.addContentBlock(new BladeDirectiveStructureBlock(sectionContents));
    }
  }

  private BladeDirectiveStructureBlock(List<Block> sectionContents) {
    super(sectionContents);
  }

  @Override
  public Indent getIndent() {
    return Indent.getNoneIndent();
  }

  @NotNull
  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    List<Block> subBlocks = this.getSubBlocks();

    if (newChildIndex >= subBlocks.size()) {
      if (isOpen(subBlocks)) {
        return new ChildAttributes(Indent.getNormalIndent(true), null);
      }
      return new ChildAttributes(Indent.getNoneIndent(), null);
    }

    return new ChildAttributes(newChildIndex == 0 ? Indent.getNoneIndent() : Indent.getNormalIndent(true), null);
  }

  private static boolean isOpen(List<Block> blocks) {
    return blocks.size() < 2 || !(blocks.get(blocks.size() - 1) instanceof BladeLeafBlock);
  }

  @Override
  public boolean isIncomplete() {
    return isOpen(getSubBlocks());
  }
}
