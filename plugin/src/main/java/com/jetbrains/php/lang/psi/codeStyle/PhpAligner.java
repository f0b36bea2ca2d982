/*
 * Lines up the operators of neighbouring assignments or array entries in a document after
 * formatting. process passes an element's range to processText, which widens it to whole lines,
 * rewrites that slice through align and commits the document. align collects runs of consecutive
 * matching lines, and flush pads each run.
 */
package com.jetbrains.php.lang.psi.codeStyle;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * After formatting, lines the formatter left behind one another are aligned at their operator:
 * runs of variable assignments at "=" (ALIGN_ASSIGNMENTS) and runs of array entries at "=>"
 * (ALIGN_KEY_VALUE_PAIRS). A run ends at a line of another kind or at a different indent.
 */
public class PhpAligner {
  /**
   * Groups: 1 is the indent, 2 the variable side, 3 the operator (plain or compound), 4 the value;
   * the lookahead keeps == and => from counting as assignments.
   */
  private static final Pattern ASSIGNMENT = Pattern.compile("^(\\s*)(\\$[^=;]*?)\\s*(=|[-+*/.%&|^]=|\\*\\*=|\\?\\?=|<<=|>>=)(?![=>])\\s*(\\S.*)$");
  /**
   * Same four groups; the key contains no "=".
   */
  private static final Pattern KEY_VALUE = Pattern.compile("^(\\s*)([^=\\s][^=]*?)\\s*(=>)\\s*(\\S.*)$");

  private final boolean myAlignAssignments;
  private final boolean myAlignKeyValuePairs;

  public PhpAligner(@NotNull CodeStyleSettings settings) {
    PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    myAlignAssignments = phpSettings != null && phpSettings.ALIGN_ASSIGNMENTS;
    myAlignKeyValuePairs = phpSettings != null && phpSettings.ALIGN_KEY_VALUE_PAIRS;
  }

  @NotNull
  public PsiElement process(@NotNull PsiElement source) {
    PsiFile file = source.getContainingFile();
    if (file != null && source.isValid()) {
      processText(file, source.getTextRange());
    }
    return source;
  }

  /**
   * @return the range given, grown or shrunk by the spaces that alignment added inside it
   */
  @NotNull
  public TextRange processText(@NotNull PsiFile source, @NotNull TextRange range) {
    if (!myAlignAssignments && !myAlignKeyValuePairs) return range;
    Document document = PsiDocumentManager.getInstance(source.getProject()).getDocument(source);
    if (document == null) return range;
    String text = document.getText();
    // Clamps the range to the text and widens it to whole lines; lineStart is 0 when the range
    // starts on the first line.
    int start = Math.max(0, Math.min(range.getStartOffset(), text.length()));
    int end = Math.max(start, Math.min(range.getEndOffset(), text.length()));
    int lineStart = text.lastIndexOf('\n', start - 1) + 1;
    int lineEnd = text.indexOf('\n', end);
    if (lineEnd < 0) lineEnd = text.length();
    String aligned = align(text.substring(lineStart, lineEnd));
    int delta = aligned.length() - (lineEnd - lineStart);
    // No document write when alignment changed nothing.
    if (delta == 0 && aligned.equals(text.substring(lineStart, lineEnd))) return range;
    document.replaceString(lineStart, lineEnd, aligned);
    PsiDocumentManager.getInstance(source.getProject()).commitDocument(document);
    // Only the end moves: "$a = 1" above "$bcd = 2" becomes "$a   = 1", so delta is 2.
    return new TextRange(range.getStartOffset(), range.getEndOffset() + delta);
  }

  @NotNull
  String align(@NotNull String text) {
    String[] lines = text.split("\n", -1);
    List<Matcher> run = new ArrayList<>();
    List<Integer> runLines = new ArrayList<>();
    // One pass past the last line flushes the final run; split with -1 keeps trailing empty lines,
    // so join restores the text.
    for (int i = 0; i <= lines.length; i++) {
      Matcher m = i < lines.length ? match(lines[i]) : null;
      // Joining needs the same indent and the same operator, so "+=" after "=" starts a new run.
      boolean joins = m != null && !run.isEmpty() &&
                      run.get(0).group(1).equals(m.group(1)) && run.get(0).group(3).equals(m.group(3));
      if (!joins) {
        flush(lines, run, runLines);
        run.clear();
        runLines.clear();
      }
      if (m != null) {
        run.add(m);
        runLines.add(i);
      }
    }
    return String.join("\n", lines);
  }

  private Matcher match(@NotNull String line) {
    if (myAlignAssignments) {
      Matcher m = ASSIGNMENT.matcher(line);
      if (m.matches()) return m;
    }
    if (myAlignKeyValuePairs) {
      Matcher m = KEY_VALUE.matcher(line);
      if (m.matches()) return m;
    }
    return null;
  }

  private static void flush(String[] lines, List<Matcher> run, List<Integer> runLines) {
    // A lone line stays as written; longer runs pad every left side to the widest and put one
    // space on each side of the operator.
    if (run.size() < 2) return;
    int width = 0;
    for (Matcher m : run) width = Math.max(width, m.group(2).length());
    for (int k = 0; k < run.size(); k++) {
      Matcher m = run.get(k);
      StringBuilder sb = new StringBuilder(m.group(1)).append(m.group(2));
      for (int pad = m.group(2).length(); pad < width; pad++) sb.append(' ');
      sb.append(' ').append(m.group(3)).append(' ').append(m.group(4));
      // The matchers still hold the original line strings, so overwriting entries of lines does
      // not change their groups.
      lines[runLines.get(k)] = sb.toString();
    }
  }
}
