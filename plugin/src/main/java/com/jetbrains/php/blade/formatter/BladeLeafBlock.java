package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
}
