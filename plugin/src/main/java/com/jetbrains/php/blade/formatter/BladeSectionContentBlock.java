/*
 * Groups the blocks found between an opening and a closing directive into one composite, so the
 * whole group is indented one level from the directives around it.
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
 * Wraps the content between two directives (e.g. between @if and @endif), indented one level.
 */
class BladeSectionContentBlock extends CompositeTemplateBlock {
  /**
   * A null or empty list adds nothing, so no block without children enters the target list.
   */
  static void flushToBladeSectionContentBlock(@Nullable List<Block> sectionContents, @NotNull List<Block> listToAddTo) {
    if (sectionContents != null && !sectionContents.isEmpty()) {
      listToAddTo.add(new BladeSectionContentBlock(sectionContents));
    }
  }

  private BladeSectionContentBlock(List<Block> sectionContents) {
    super(sectionContents);
  }

  @Override
  public Indent getIndent() {
    return Indent.getNormalIndent(true);
  }

  @NotNull
  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    return new ChildAttributes(Indent.getNoneIndent(), null);
  }
}
