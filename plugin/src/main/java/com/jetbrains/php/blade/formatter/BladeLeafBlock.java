/*
 * A formatter leaf over one tree node: it reports the node's range and the indent it was built
 * with. It has no children, wrap, alignment or spacing, so the formatter moves it as one unit and
 * never looks inside it. The root Blade block and the @php structure block build it for directives
 * and for content they do not lay out themselves.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * A Blade node the formatter keeps whole, such as a directive: a leaf block over the node, with the indent it was
 * given.
 */
public class BladeLeafBlock implements Block {
  private final ASTNode myNode;
  private final Indent myIndent;

  public BladeLeafBlock(@NotNull ASTNode node, @Nullable Indent indent) {
    myNode = node;
    myIndent = indent;
  }

  public @NotNull ASTNode getNode() {
    return myNode;
  }

  @Override
  public @NotNull TextRange getTextRange() {
    return myNode.getTextRange();
  }

  @Override
  public @Nullable Indent getIndent() {
    return myIndent;
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public @NotNull List<Block> getSubBlocks() {
    return Collections.emptyList();
  }

  @Override
  public @Nullable Wrap getWrap() {
    return null;
  }

  @Override
  public @Nullable Alignment getAlignment() {
    return null;
  }

  @Override
  public @Nullable Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    return null;
  }

  @Override
  public @NotNull ChildAttributes getChildAttributes(int newChildIndex) {
    return new ChildAttributes(null, null);
  }

  @Override
  public boolean isIncomplete() {
    // Never incomplete, so a new line typed after it takes no child attributes from it.
    return false;
  }
}
