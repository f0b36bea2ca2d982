// Stand-in for the IDE platform's FormatterEx: the formatter. In small: between each two adjacent leaf blocks it puts the
// spacing that their parent asks for (line feeds and blank lines kept as allowed, spaces within the bounds), and indents
// each line that a block starts by the indent of the line its enclosing block starts on plus the indents of the blocks
// that begin there. Alignment and wrapping are not done; text that no block covers stays as it is.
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

  /** Formats the model's document (the ranges are not narrowed here: the whole model is formatted). */
  public void format(FormattingModel model, CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions indentOptions,
                     FormatTextRanges ranges) {
    Document document = model.getDocumentModel().getDocument();
    String text = document.getText();
    String formatted = format(model.getRootBlock(), text, indentOptions == null ? new CommonCodeStyleSettings.IndentOptions() : indentOptions);
    if (!formatted.equals(text)) document.replaceString(0, document.getTextLength(), formatted);
  }

  /** The text with the whitespace between the root block's leaves as the blocks ask. */
  public static String format(Block root, CharSequence text, CommonCodeStyleSettings.IndentOptions options) {
    List<List<Block>> leaves = new ArrayList<>();
    collect(root, new ArrayList<>(), leaves);
    Map<Block, Integer> lineIndent = new IdentityHashMap<>();
    StringBuilder out = new StringBuilder();
    int done = 0;
    int currentIndent = 0;
    List<Block> previous = null;
    for (List<Block> chain : leaves) {
      Block leaf = chain.get(chain.size() - 1);
      int start = leaf.getTextRange().getStartOffset();
      if (start < done) continue;
      String gap = text.subSequence(done, start).toString();
      boolean blank = gap.isBlank();
      if (previous != null && blank) {
        int common = 0;
        while (common < previous.size() - 1 && common < chain.size() - 1 && previous.get(common + 1) == chain.get(common + 1)) common++;
        Spacing spacing = chain.get(common).getSpacing(previous.get(common + 1), chain.get(common + 1));
        int lineFeeds = (int)gap.chars().filter(c -> c == '\n').count();
        if (spacing != null && !spacing.isReadOnly()) {
          int kept = spacing.shouldKeepLineFeeds() ? Math.min(lineFeeds, spacing.getKeepBlankLines() + 1) : 0;
          lineFeeds = Math.max(spacing.getMinLineFeeds(text), kept);
          if (lineFeeds == 0) {
            int spaces = gap.contains("\n") ? spacing.getMinSpaces() : gap.length();
            gap = " ".repeat(Math.max(spacing.getMinSpaces(), Math.min(spaces, spacing.getMaxSpaces())));
          }
        }
        if (lineFeeds > 0 && (spacing == null || !spacing.isReadOnly())) {
          currentIndent = indent(chain, lineIndent, options);
          gap = "\n".repeat(lineFeeds) + " ".repeat(Math.max(0, currentIndent));
        }
      }
      else {
        int lastLine = gap.lastIndexOf('\n');
        if (lastLine >= 0) currentIndent = gap.length() - lastLine - 1;
        else if (previous == null) currentIndent = gap.length();
      }
      out.append(gap);
      for (Block block : chain) {
        if (block.getTextRange().getStartOffset() == start) lineIndent.putIfAbsent(block, currentIndent);
      }
      int end = leaf.getTextRange().getEndOffset();
      CharSequence leafText = text.subSequence(start, end);
      out.append(leafText);
      int lastLine = leafText.toString().lastIndexOf('\n');
      if (lastLine >= 0) {
        int i = lastLine + 1;
        while (i < leafText.length() && leafText.charAt(i) == ' ') i++;
        currentIndent = i - lastLine - 1;
      }
      done = end;
      previous = chain;
    }
    out.append(text.subSequence(done, text.length()));
    return out.toString();
  }

  /** The indent of a leaf that starts a line: that of the line its nearest enclosing block started on, plus the indents of the
   * blocks between, which all begin with the leaf. */
  private static int indent(List<Block> chain, Map<Block, Integer> lineIndent, CommonCodeStyleSettings.IndentOptions options) {
    int start = chain.get(chain.size() - 1).getTextRange().getStartOffset();
    int outer = 0;
    for (int i = chain.size() - 2; i >= 0; i--) {
      if (chain.get(i).getTextRange().getStartOffset() < start) {
        outer = i;
        break;
      }
    }
    int indent = outer == 0 && chain.get(0).getTextRange().getStartOffset() >= start ? 0 : lineIndent.getOrDefault(chain.get(outer), 0);
    for (int i = outer + 1; i < chain.size(); i++) {
      Indent own = chain.get(i).getIndent();
      if (own == null) continue;
      switch (own.getType()) {
        case NORMAL -> indent += options.INDENT_SIZE;
        case CONTINUATION -> indent += options.CONTINUATION_INDENT_SIZE;
        case SPACES -> indent += own.getSpaces();
        case LABEL -> indent += options.LABEL_INDENT_SIZE;
        default -> { }
      }
    }
    return indent;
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
