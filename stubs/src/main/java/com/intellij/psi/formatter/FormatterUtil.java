// Stand-in for the IDE platform's FormatterUtil: tree questions formatter code asks (neighbours past white space, unfinished nodes, the lines of a node's text and where they start), and the markup blocks of templates: a block per line of markup text, grouped by the HTML tags around them.
package com.intellij.psi.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.lexer.HtmlLexer;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.html.HtmlFileImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElementType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class FormatterUtil {
  /** The tags whose children the HTML code style does not indent, by default. */
  private static final Set<String> DO_NOT_INDENT_CHILDREN_OF = Set.of("html", "body", "thead", "tbody", "tfoot");
  /** Per tree: the content ranges of the markup tags that indent their children, and the ranges of the markup leaves that keep
   * their layout (from their first line start). */
  private static final Map<ASTNode, Map.Entry<String, List<TextRange>>> ourTagContents = new WeakHashMap<>();
  private static final Map<ASTNode, Map.Entry<String, List<TextRange>>> ourKeptLayouts = new WeakHashMap<>();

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

  /** A block for each line of the node, with the spaces it keeps from the first line of the markup leaf it lies in where that
   * leaf keeps its layout (a start tag over several lines, the text of a script or style element, a comment), else none. */
  public static List<Block> markupLineBlocks(ASTNode node, BiFunction<TextRange, Indent, Block> lineBlock) {
    CharSequence text = rootText(node);
    List<TextRange> kept = cached(ourKeptLayouts, node, () -> {
      List<TextRange> ranges = new ArrayList<>();
      for (ASTNode leaf : markupNodes(node, Set.of(HtmlLexer.START_TAG, XmlElementType.HTML_RAW_TEXT, XmlElementType.XML_COMMENT))) {
        TextRange range = leaf.getTextRange();
        int first = range.getStartOffset();
        while (first < range.getEndOffset() && (Character.isWhitespace(text.charAt(first)) || lineColumn(text, first) < 0)) first++;
        if (first < range.getEndOffset()) ranges.add(new TextRange(first, range.getEndOffset()));
      }
      return ranges;
    });
    List<Block> blocks = new ArrayList<>();
    for (TextRange line : lineRanges(node)) {
      int shift = 0;
      for (TextRange range : kept) {
        if (range.getStartOffset() <= line.getStartOffset() && line.getStartOffset() < range.getEndOffset()) {
          shift = Math.max(0, lineColumn(text, line.getStartOffset()) - lineColumn(text, range.getStartOffset()));
        }
      }
      blocks.add(lineBlock.apply(line, Indent.getSpaceIndent(shift)));
    }
    return blocks;
  }

  /** The blocks (made for the node's children), with those that start inside a markup tag's content (from the end of its start
   * tag to its end tag) put in a group block, tag by tag, as the HTML formatter indents a tag's children; the tags counted are
   * those whose start tag lies in the tree's markup text (not in the template code around it), but none whose children the
   * HTML code style does not indent, and none that starts inside a line in a counted tag (as a block that starts inside a line
   * is not indented itself; its end tag, and those after it on its line, end the content of the tag around it). */
  public static List<Block> nestInTags(List<Block> blocks, ASTNode node, Predicate<ASTNode> isMarkup, Function<List<Block>, Block> group) {
    List<TextRange> contents = cached(ourTagContents, node, () -> {
      List<TextRange> ranges = new ArrayList<>();
      Set<ASTNode> counted = new HashSet<>();
      CharSequence text = rootText(node);
      ASTNode root = node;
      while (root.getTreeParent() != null) root = root.getTreeParent();
      for (ASTNode tag : markupNodes(node, Set.of(XmlElementType.HTML_TAG))) {
        ASTNode startTag = tag.getFirstChildNode(), last = tag.getLastChildNode();
        if (DO_NOT_INDENT_CHILDREN_OF.contains(startTag.getText().replaceFirst("(?s)^<([^\\s/>]*).*", "$1").toLowerCase(Locale.ROOT))) continue;
        boolean markup = false;
        for (ASTNode n = root.findLeafElementAt(tag.getStartOffset()); n != null && !markup; n = n.getTreeParent()) markup = isMarkup.test(n);
        if (!markup || lineColumn(text, tag.getStartOffset()) < 0 && counted.contains(tag.getTreeParent())) continue;
        counted.add(tag);
        int end = tag.getTextRange().getEndOffset();
        for (ASTNode prev = last; prev != null; ) {
          if (prev.getElementType() == HtmlLexer.END_TAG) end = prev.getStartOffset();
          if (prev.getText().isBlank() && !prev.getText().contains("\n") || prev.getElementType() == HtmlLexer.END_TAG) prev = prev.getTreePrev();
          else if (prev != last && prev.getElementType() == XmlElementType.HTML_TAG && lineColumn(text, prev.getStartOffset()) < 0) prev = prev.getLastChildNode();
          else break;
        }
        ranges.add(new TextRange(startTag.getTextRange().getEndOffset(), end));
      }
      return ranges;
    });
    return nest(blocks, contents, depth(contents, node.getStartOffset()), group);
  }

  /** The ranges computed for the tree that the node is in, kept while its text stays the same. */
  private static List<TextRange> cached(Map<ASTNode, Map.Entry<String, List<TextRange>>> cache, ASTNode node, Supplier<List<TextRange>> compute) {
    ASTNode root = node;
    while (root.getTreeParent() != null) root = root.getTreeParent();
    String text = root.getText();
    synchronized (cache) {
      Map.Entry<String, List<TextRange>> entry = cache.get(root);
      if (entry == null || !entry.getKey().equals(text)) cache.put(root, entry = Map.entry(text, compute.get()));
      return entry.getValue();
    }
  }

  private static List<Block> nest(List<Block> blocks, List<TextRange> contents, int depth, Function<List<Block>, Block> group) {
    List<Block> result = new ArrayList<>();
    for (int i = 0, j; i < blocks.size(); i = j) {
      j = i;
      while (j < blocks.size() && depth(contents, blocks.get(j).getTextRange().getStartOffset()) > depth) j++;
      if (j == i) result.add(blocks.get(j++));
      else result.add(group.apply(nest(blocks.subList(i, j), contents, depth + 1, group)));
    }
    return result;
  }

  /** How many of the ranges hold the offset. */
  private static int depth(List<TextRange> contents, int offset) {
    return (int)contents.stream().filter(range -> range.getStartOffset() <= offset && offset < range.getEndOffset()).count();
  }

  /** The nodes of the types in the HTML layers of the node's file, parsed again from the tree's text where a layer is behind it. */
  private static List<ASTNode> markupNodes(ASTNode node, Set<IElementType> types) {
    List<ASTNode> result = new ArrayList<>();
    PsiFile file = node.getPsi().getContainingFile();
    CharSequence text = rootText(node);
    for (PsiFile layer : file == null ? List.<PsiFile>of() : file.getViewProvider().getAllFiles()) {
      if (!(layer instanceof HtmlFileImpl)) continue;
      if (!layer.textMatches(text)) layer = PsiFileFactory.getInstance(file.getProject()).createFileFromText(layer.getName(), layer.getLanguage(), text);
      collect(layer.getNode(), types, result);
    }
    return result;
  }

  private static void collect(ASTNode node, Set<IElementType> types, List<ASTNode> into) {
    if (types.contains(node.getElementType())) into.add(node);
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) collect(child, types, into);
  }
}
