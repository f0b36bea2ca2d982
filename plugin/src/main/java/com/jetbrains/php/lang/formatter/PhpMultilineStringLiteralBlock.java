/*
 * Formats a PHP string literal that spans several lines by splitting its text into leaf pieces.
 * buildChildren cuts the node's characters at each quote and before each newline. Each
 * SubSequenceBlock converts its node-relative range into document offsets. getSpacing returns
 * read-only spacing between any two pieces, so the whitespace inside the literal keeps its form.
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
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMultilineStringLiteralBlock extends PhpBlock {

  protected PhpMultilineStringLiteralBlock(AbstractXmlTemplateFormattingModelBuilder builder,
                                           @NotNull ASTNode node,
                                           @Nullable Wrap wrap,
                                           @Nullable Alignment alignment,
                                           CodeStyleSettings settings,
                                           XmlFormattingPolicy xmlFormattingPolicy,
                                           Indent indent) {
    super(builder, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
  }

  @Override
  protected List<Block> buildChildren() {
    // Each quote becomes its own one-character piece, and a newline begins a piece rather than
    // ending one; for the text 'a\nb' the pieces are ', a, \nb and '. Offsets here are relative to
    // the node's start.
    List<Block> childBlocks = new ArrayList<Block>();

    CharSequence chars = myNode.getChars();
    int length = chars.length();
    int startOffset = 0;

    for (int i = 0; i < length; i++) {
      final char c = chars.charAt(i);
      switch (c) {
        case '\"':
        case '\'':
          if (i > startOffset) {
            childBlocks.add(new SubSequenceBlock(myNode, new TextRange(startOffset, i)));
          }
          childBlocks.add(new SubSequenceBlock(myNode, new TextRange(i, i + 1)));
          startOffset = i + 1;
          break;
        case '\n':
          if (i > startOffset) {
            childBlocks.add(new SubSequenceBlock(myNode, new TextRange(startOffset, i)));
            // startOffset moves only when a piece was emitted, so of several consecutive newlines
            // each one begins its own piece, and a newline right after a quote stays with the text
            // that follows it.
            startOffset = i;
          }
          break;
      }
    }

    // Emits whatever follows the last quote; nothing is added when the literal ends with a quote.
    if (startOffset < length) {
      childBlocks.add(new SubSequenceBlock(myNode, new TextRange(startOffset, length)));
    }

    return childBlocks;
  }

  @Override
  public boolean isLeaf() {
    // Reported as non-leaf so the formatter descends into the pieces built above instead of
    // treating the literal as one unit.
    return false;
  }

  @Nullable
  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    // Read-only spacing leaves the existing whitespace between two pieces untouched; any other
    // pair falls back to PhpBlock's rules.
    if (child1 instanceof SubSequenceBlock && child2 instanceof SubSequenceBlock) {
      return Spacing.getReadOnlySpacing();
    }

    return super.getSpacing(child1, child2);
  }

  /**
   * Leaf over one slice of the parent node's text, with no wrap, alignment or children.
   */
  static class SubSequenceBlock extends AbstractBlock {
    private TextRange myTextRange;

    protected SubSequenceBlock(@NotNull ASTNode node, @NotNull final TextRange textRange) {
      super(node, null, null);
      // Shifted by the node's start offset, so a relative range (1, 2) of a literal starting at
      // offset 100 becomes (101, 102).
      myTextRange = textRange.shiftRight(myNode.getTextRange().getStartOffset());
    }

    @Override
    protected List<Block> buildChildren() {
      return ContainerUtil.emptyList();
    }

    @Override
    public boolean isLeaf() {
      return true;
    }

    @Nullable
    @Override
    public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
      return null;
    }

    @NotNull
    @Override
    public TextRange getTextRange() {
      return myTextRange;
    }

    @Override
    public String toString() {
      // Undoes the constructor's shift in order to read the slice back out of the node's own
      // characters.
      int start = myNode.getTextRange().getStartOffset();
      return myNode.getChars().subSequence(myTextRange.getStartOffset() - start, myTextRange.getEndOffset() - start).toString();
    }
  }
}
