// Stand-in for the IDE platform's FormatterUtil: tree questions formatter code asks (neighbours past white space, unfinished nodes, the lines of a node's text and where they start).
package com.intellij.psi.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public final class FormatterUtil {
  private FormatterUtil() {
  }

  private static boolean isWhitespace(ASTNode node) {
    return node.getElementType() == TokenType.WHITE_SPACE || node.getPsi() instanceof PsiWhiteSpace;
  }

  private static boolean isWhitespaceOrEmpty(ASTNode node) {
    return isWhitespace(node) || node.getTextLength() == 0;
  }

  public static ASTNode getPreviousNonWhitespaceSibling(ASTNode node) {
    ASTNode prev = node.getTreePrev();
    while (prev != null && isWhitespaceOrEmpty(prev)) prev = prev.getTreePrev();
    return prev;
  }

  /** True when the nearest sibling before the node, past white space, is of that type. */
  public static boolean isPrecededBy(ASTNode node, IElementType expectedType) {
    ASTNode prev = node == null ? null : getPreviousNonWhitespaceSibling(node);
    return prev != null && prev.getElementType() == expectedType;
  }

  /** True when the node's last child past white space, at any depth, is an error element (empty ones too: a parser leaves
   * those where code is missing). */
  public static boolean isIncomplete(ASTNode node) {
    ASTNode last = node == null ? null : node.getLastChildNode();
    while (last != null && isWhitespace(last)) last = last.getTreePrev();
    if (last == null) return false;
    if (last.getElementType() == TokenType.ERROR_ELEMENT || last.getPsi() instanceof PsiErrorElement) return true;
    return isIncomplete(last);
  }

  /** The ranges of the node's lines, each without the white space around it; blank lines have none. */
  public static List<TextRange> lineRanges(ASTNode node) {
    List<TextRange> lines = new ArrayList<>();
    String text = node.getText();
    int offset = node.getStartOffset();
    for (int start = 0; start < text.length(); ) {
      int end = text.indexOf('\n', start);
      if (end < 0) end = text.length();
      int from = start, to = end;
      while (from < to && Character.isWhitespace(text.charAt(from))) from++;
      while (to > from && Character.isWhitespace(text.charAt(to - 1))) to--;
      if (from < to) lines.add(new TextRange(offset + from, offset + to));
      start = end + 1;
    }
    return lines;
  }

  /** The column of the offset where it starts a line of the text (only white space before it on its line), else -1. */
  public static int lineColumn(CharSequence text, int offset) {
    int lineStart = offset;
    while (lineStart > 0 && text.charAt(lineStart - 1) != '\n') lineStart--;
    return text.subSequence(lineStart, offset).toString().isBlank() ? offset - lineStart : -1;
  }

  /** The text of the whole tree that the node is in. */
  public static CharSequence rootText(ASTNode node) {
    while (node.getTreeParent() != null) node = node.getTreeParent();
    return node.getChars();
  }

  /** A markup block for each line of the node, each as far right of the node's first line start as it was. */
  public static List<Block> markupLineBlocks(ASTNode node, BiFunction<TextRange, Indent, Block> lineBlock) {
    CharSequence text = rootText(node);
    List<Block> blocks = new ArrayList<>();
    int margin = -1;
    for (TextRange line : lineRanges(node)) {
      int column = lineColumn(text, line.getStartOffset());
      if (column >= 0 && margin < 0) margin = column;
      blocks.add(lineBlock.apply(line, Indent.getSpaceIndent(column >= 0 ? column - margin : 0)));
    }
    return blocks;
  }
}
