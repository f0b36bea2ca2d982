/*
 * Formats a PHP string literal that spans several lines by splitting its text into sub-blocks,
 * without changing any of that text. buildChildren cuts the literal into pieces before each
 * newline and around each quote character. Each piece is a SubSequenceBlock holding an absolute
 * text range inside the literal's node. getSpacing returns read-only spacing between any two
 * pieces, so the formatter leaves the literal's content exactly as written.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMultilineStringLiteralBlock extends PhpBlock {
  protected PhpMultilineStringLiteralBlock(final AbstractTemplateLanguageFormattingModelBuilder builder,
                                           @NotNull final ASTNode node,
                                           @Nullable final Wrap wrap,
                                           @Nullable final Alignment alignment,
                                           final CodeStyleSettings settings,
                                           final XmlFormattingPolicy xmlFormattingPolicy,
                                           final Indent indent) {
    super(builder, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
  }

  @Override
  protected List<Block> buildChildren() {
    // Walks the literal's characters, keeping startOffset as the start of the piece not yet
    // emitted. Offsets here are relative to the node.
    List<Block> childBlocks = new ArrayList<>();
    CharSequence chars = myNode.getChars();
    int length = chars.length();
    int startOffset = 0;
    for (int i=0; i<length; i++) {
      char c = chars.charAt(i);
      switch(c) {
        // The newline stays at the start of the next piece. A newline at startOffset does not
        // split, so consecutive newlines share one piece.
        case '\n':
          if (i > startOffset) {
            childBlocks.add(new SubSequenceBlock(myNode, new TextRange(startOffset, i)));
            startOffset = i;
          }
          break;

        case '"':
        // Each quote becomes its own one-character piece. For example, 'a\nb' yields the pieces
        // "'", "a", "\nb" and "'".
        case '\'':
          if (i > startOffset) {
            childBlocks.add(new SubSequenceBlock(myNode, new TextRange(startOffset, i)));
          }
          childBlocks.add(new SubSequenceBlock(myNode, new TextRange(i, i+1)));
          startOffset = i + 1;
          break;
      }
    }
    // Emits the trailing text after the last split point, if there is any.
    if (startOffset < length) {
      childBlocks.add(new SubSequenceBlock(myNode, new TextRange(startOffset, length)));
    }
    return childBlocks;
  }

  static class SubSequenceBlock extends AbstractBlock {
    private TextRange myTextRange;

    protected SubSequenceBlock(@NotNull final ASTNode node,
                               @NotNull final TextRange textRange) {
      super(node, null, null);
      // Converts the node-relative range into document offsets by adding the node's start offset.
      myTextRange = textRange.shiftRight(myNode.getTextRange().getStartOffset());
    }

    protected List<Block> buildChildren() {
      return ContainerUtil.emptyList();
    }

    @Nullable
    public Spacing getSpacing(@Nullable final Block child1, @NotNull final Block child2) {
      return null;
    }

    public boolean isLeaf() {
      return false;
    }

    @NotNull
    public TextRange getTextRange() {
      return myTextRange;
    }

    @Override
    public String toString() {
      // Converts the absolute range back to node-relative offsets to return the piece's own text.
      int start = myNode.getTextRange().getStartOffset();
      return myNode.getChars().subSequence(myTextRange.getStartOffset() - start, myTextRange.getEndOffset() - start).toString();
    }
  }

  public boolean isLeaf() {
    return false;
  }

  @Nullable
  public Spacing getSpacing(@Nullable final Block child1, @NotNull final Block child2) {
    // Spacing between two adjacent pieces is read-only. Any other pair falls back to the normal
    // PHP spacing rules.
    if (child1 instanceof SubSequenceBlock && child2 instanceof SubSequenceBlock) {
      return Spacing.getReadOnlySpacing();
    }
    return super.getSpacing(child1, child2);
  }
}
