// Stand-in for the IDE platform's FormatterUtil: tree questions formatter code asks (neighbours past white space, unfinished nodes, the lines of a node's text).
package com.intellij.psi.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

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
}
