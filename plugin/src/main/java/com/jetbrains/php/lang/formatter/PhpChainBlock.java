/*
 * Groups the sub-blocks of a method or field reference that come after the reference's first child
 * into one composite block with a continuation indent. The indent is not relative to the direct
 * parent, and it is forced onto children only when the chain does not stay inline.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.webcore.formatter.CompositeBlock;
import com.intellij.webcore.formatter.SpacingStrategy;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChainBlock extends CompositeBlock {

  @Nullable private ASTNode myRefNode;

  public PhpChainBlock(@NotNull final ASTNode parentNode, @NotNull final List<Block> childBlocks, @NotNull final SpacingStrategy spacingStrategy) {
    super(childBlocks, spacingStrategy, null);
    myRefNode = parentNode.getFirstChildNode();
  }

  @Nullable
  @Override
  public Indent getIndent() {
    return Indent.getIndent(Indent.Type.CONTINUATION, false, !isInlineChainSequence(myRefNode));
  }

  /**
   * Follows first children down from refNode and returns false as soon as a node on that path is
   * followed by whitespace holding a newline. It returns true on reaching a leaf without one, and
   * false for a null start.
   */
  private static boolean isInlineChainSequence(@Nullable final ASTNode refNode) {
    if (refNode == null) {
      return false;
    }
    final ASTNode next = refNode.getTreeNext();
    if (next != null && next.getPsi() instanceof PsiWhiteSpace && next.textContains('\n')) {
      return false;
    }
    final ASTNode child = refNode.getFirstChildNode();
    if (child != null) {
      return isInlineChainSequence(child);
    }
    return true;
  }
}
