/*
 * Gives the formatter a childless block that returns null for its wrap, indent, alignment and
 * spacing, so the parent model decides those and only its text range matters. The range is kept
 * relative to the node and made absolute on each call, so it follows the node's current start
 * offset.
 */
package com.jetbrains.php.lang.formatter;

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
 * A leaf block over part of one token, such as "else" and "if" of an "elseif" keyword: the range is given relative to
 * the token's start.
 */
public class PhpSubSequenceBlock implements Block {
  private final ASTNode myNode;
  private final TextRange myRangeInNode;

  public PhpSubSequenceBlock(@NotNull ASTNode node, @NotNull TextRange rangeInNode) {
    myNode = node;
    myRangeInNode = rangeInNode;
  }

  @Override
  public @NotNull TextRange getTextRange() {
    // Adding the node's start offset makes the range absolute: range (0,4) in a token starting at
    // offset 100 gives (100,104).
    return myRangeInNode.shiftRight(myNode.getStartOffset());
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
  public @Nullable Indent getIndent() {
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
    // A leaf takes no children, so a new child gets neither indent nor alignment.
    return new ChildAttributes(null, null);
  }

  @Override
  public boolean isIncomplete() {
    return false;
  }
}
