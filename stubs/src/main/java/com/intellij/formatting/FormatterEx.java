// Stand-in for the IDE platform's FormatterEx: the formatter. In small: between each two adjacent leaf blocks it puts the
// spacing that their parent asks for (line feeds and blank lines kept as allowed, spaces within the bounds), and indents
// each line that a block starts: by the block's indent from its parent block's own offset (from the first column where the
// indent is absolute; continuation indents of blocks that start together count once), or at the column of the first
// block that shares its alignment. A block that starts inside a line has the column of the block that starts the line (or
// its column where its children's indents are relative to it), or, where it enforces its indent on its children, its indent
// from its parent block's offset (as if it started a line). Wrapping is not done;
// text that no block covers stays as it is.
package com.intellij.formatting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FormatterEx {
  private static final FormatterEx INSTANCE = new FormatterEx();

  public static FormatterEx getInstance() {
    return INSTANCE;
  }

  /** The text between two leaf blocks, from start to end, is to become the white space. */
  public record Change(int start, int end, String whiteSpace) {
  }

  /** Formats the model's document where the ranges reach (everywhere when there are none). */
  public void format(FormattingModel model, CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions indentOptions,
                     FormatTextRanges ranges) {
    Document document = model.getDocumentModel().getDocument();
    List<Change> changes = changes(model.getRootBlock(), document.getText(), indentOptions, ranges == null ? null : ranges.getRanges());
    for (int i = changes.size() - 1; i >= 0; i--) {
      document.replaceString(changes.get(i).start(), changes.get(i).end(), changes.get(i).whiteSpace());
    }
  }

  /** The changes, in text order, that put the white space between the root block's leaves as the blocks ask; only the white
   * space that touches one of the ranges changes (all of it when ranges is null). */
  public static List<Change> changes(Block root, CharSequence text, CommonCodeStyleSettings.IndentOptions options,
                                     List<TextRange> ranges) {
    return layOut(root, text, options, ranges, new IdentityHashMap<>(), new IdentityHashMap<>());
  }

  /** The indent of a new line at the offset: as the innermost block around the offset gives its new child there (its indent
   * from the block's offset, or the column of its alignment), the text left as it is. */
  public static int lineIndent(Block root, CharSequence text, CommonCodeStyleSettings.IndentOptions options, int offset) {
    if (options == null) options = new CommonCodeStyleSettings.IndentOptions();
    Map<Block, Integer> offsets = new IdentityHashMap<>();
    Map<Alignment, Integer> alignedColumns = new IdentityHashMap<>();
    layOut(root, text, options, List.of(), offsets, alignedColumns);
    Block parent = root;
    int index;
    while (true) {
      List<Block> children = parent.getSubBlocks();
      index = 0;
      while (index < children.size() && children.get(index).getTextRange().getEndOffset() <= offset) index++;
      if (index == children.size() || children.get(index).getTextRange().getStartOffset() >= offset || children.get(index).isLeaf()) break;
      parent = children.get(index);
    }
    ChildAttributes attributes = parent.getChildAttributes(index);
    Alignment alignment = attributes.getAlignment();
    if (alignment != null && alignedColumns.containsKey(alignment)) return alignedColumns.get(alignment);
    return offsets.getOrDefault(parent, 0) + size(attributes.getChildIndent(), options);
  }

  /** The changes, with the offset of each block and the column of each alignment put into the maps. */
  private static List<Change> layOut(Block root, CharSequence text, CommonCodeStyleSettings.IndentOptions options, List<TextRange> ranges,
                                     Map<Block, Integer> offsets, Map<Alignment, Integer> alignedColumns) {
    if (options == null) options = new CommonCodeStyleSettings.IndentOptions();
    List<List<Block>> leaves = new ArrayList<>();
    collect(root, new ArrayList<>(), leaves);
    Map<Block, Integer> columns = new IdentityHashMap<>();
    Map<Block, Integer> bases = new IdentityHashMap<>();
    List<Change> changes = new ArrayList<>();
    StringBuilder out = new StringBuilder();
    int done = 0;
    List<Block> previous = null;
    for (List<Block> chain : leaves) {
      Block leaf = chain.get(chain.size() - 1);
      int start = leaf.getTextRange().getStartOffset();
      if (start < done) continue;
      String gap = text.subSequence(done, start).toString();
      String newGap = gap;
      boolean reindent = false;
      if (previous != null && gap.isBlank() && touches(ranges, done, start)) {
        int common = 0;
        while (common < previous.size() - 1 && common < chain.size() - 1 && previous.get(common + 1) == chain.get(common + 1)) common++;
        Spacing spacing = chain.get(common).getSpacing(previous.get(common + 1), chain.get(common + 1));
        if (spacing == null || !spacing.isReadOnly()) {
          // A line break that ends the leaf before (as a closing tag's) counts, and stays.
          int broken = text.charAt(done - 1) == '\n' ? 1 : 0;
          int lineFeeds = (int)gap.chars().filter(c -> c == '\n').count() + broken;
          if (spacing != null) {
            int kept = spacing.shouldKeepLineFeeds() ? Math.min(lineFeeds, spacing.getKeepBlankLines() + 1) : 0;
            lineFeeds = Math.max(Math.max(spacing.getMinLineFeeds(text), kept), broken);
            if (lineFeeds == 0) {
              int spaces = gap.contains("\n") ? spacing.getMinSpaces() : gap.length();
              newGap = " ".repeat(Math.max(spacing.getMinSpaces(), Math.min(spaces, spacing.getMaxSpaces())));
            }
          }
          if (lineFeeds > 0) {
            newGap = "\n".repeat(lineFeeds - broken);
            reindent = true;
          }
        }
      }
      out.append(newGap);
      int lineStart = out.lastIndexOf("\n") + 1;
      boolean startsLine = out.substring(lineStart).isBlank();
      int column = out.length() - lineStart;
      int lineIndent = out.substring(lineStart).length() - out.substring(lineStart).stripLeading().length();
      Integer parentOffset = 0;
      for (int i = 0; i < chain.size(); i++) {
        Block block = chain.get(i);
        if (offsets.containsKey(block)) {
          parentOffset = offsets.get(block);
          continue;
        }
        Indent indent = block.getIndent();
        Alignment alignment = block.getAlignment();
        Integer parentColumn = i == 0 ? Integer.valueOf(0) : columns.get(chain.get(i - 1));
        // Continuation indents of blocks that start together count once: the inner one counts from where its parent's did.
        int from = i > 0 && continued(indent) && continued(chain.get(i - 1).getIndent()) && bases.containsKey(chain.get(i - 1)) &&
                   block.getTextRange().getStartOffset() == chain.get(i - 1).getTextRange().getStartOffset() ? bases.get(chain.get(i - 1)) : parentOffset;
        int offset;
        if (reindent && indent != null && indent.isAbsolute()) offset = size(indent, options);
        else if (reindent && alignment != null && alignedColumns.containsKey(alignment)) offset = alignedColumns.get(alignment);
        else if (reindent) {
          int base = base(indent, from, parentColumn);
          bases.put(block, base);
          offset = base + size(indent, options);
        }
        else if (startsLine) offset = column;
        else if (indent != null && indent.isEnforceIndentToChildren()) offset = base(indent, parentOffset, parentColumn) + size(indent, options);
        else offset = base(indent, lineIndent, parentColumn);
        offsets.put(block, offset);
        parentOffset = offset;
      }
      if (reindent) {
        column = Math.max(0, parentOffset);
        out.append(" ".repeat(column));
        newGap += " ".repeat(column);
      }
      for (Block block : chain) {
        if (columns.containsKey(block)) continue;
        columns.put(block, column);
        if (block.getAlignment() != null) alignedColumns.putIfAbsent(block.getAlignment(), column);
      }
      if (!newGap.equals(gap)) changes.add(new Change(done, start, newGap));
      int end = leaf.getTextRange().getEndOffset();
      out.append(text, start, end);
      done = end;
      previous = chain;
    }
    return changes;
  }

  /** Whether white space from start to end touches one of the ranges (or there are none). */
  private static boolean touches(List<TextRange> ranges, int start, int end) {
    if (ranges == null) return true;
    for (TextRange range : ranges) {
      if (start <= range.getEndOffset() && end >= range.getStartOffset()) return true;
    }
    return false;
  }

  /** Where a block's indent counts from: its parent's column where the indent is relative to the direct parent, else its
   * parent's offset. */
  private static int base(Indent indent, int parentOffset, Integer parentColumn) {
    return indent != null && indent.isRelativeToDirectParent() && parentColumn != null ? parentColumn : parentOffset;
  }

  private static boolean continued(Indent indent) {
    return indent != null && indent.getType() == Indent.Type.CONTINUATION;
  }

  private static int size(Indent indent, CommonCodeStyleSettings.IndentOptions options) {
    if (indent == null) return 0;
    return switch (indent.getType()) {
      case NORMAL -> options.INDENT_SIZE;
      case CONTINUATION -> options.CONTINUATION_INDENT_SIZE;
      case SPACES -> indent.getSpaces();
      case LABEL -> options.LABEL_INDENT_SIZE;
      default -> 0;
    };
  }

  /** Each leaf block in text order, with the blocks from the root down to it. */
  private static void collect(Block block, List<Block> path, List<List<Block>> into) {
    path.add(block);
    List<Block> children = block.getSubBlocks();
    if (children.isEmpty()) {
      TextRange range = block.getTextRange();
      if (!range.isEmpty()) into.add(new ArrayList<>(path));
    }
    for (Block child : children) collect(child, path, into);
    path.remove(path.size() - 1);
  }
}
