// Stand-in for the IDE platform's SelfManagingCommenterUtil: plain block comment removal for self-managing commenters.
package com.intellij.codeInsight.generation;

import com.intellij.openapi.editor.Document;

public final class SelfManagingCommenterUtil {
  private SelfManagingCommenterUtil() {
  }

  /** Removes the suffix before the end offset and the prefix at the start offset, where they stand. */
  public static void uncommentBlockComment(int startOffset, int endOffset, Document document, String prefix, String suffix) {
    CharSequence text = document.getCharsSequence();
    if (suffix != null && endOffset - suffix.length() >= startOffset
        && text.subSequence(endOffset - suffix.length(), endOffset).toString().equals(suffix)) {
      document.deleteString(endOffset - suffix.length(), endOffset);
    }
    if (prefix != null && startOffset + prefix.length() <= text.length()
        && text.subSequence(startOffset, startOffset + prefix.length()).toString().equals(prefix)) {
      document.deleteString(startOffset, startOffset + prefix.length());
    }
  }

  /** Puts the suffix at the end offset and the prefix at the start offset; the range of the whole comment. */
  public static com.intellij.openapi.util.TextRange insertBlockComment(int startOffset, int endOffset, Document document,
                                                                      String prefix, String suffix) {
    document.insertString(endOffset, suffix);
    document.insertString(startOffset, prefix);
    return new com.intellij.openapi.util.TextRange(startOffset, endOffset + prefix.length() + suffix.length());
  }

  /** The range of a block comment that the selection starts and ends with, or null. */
  public static com.intellij.openapi.util.TextRange getBlockCommentRange(int selectionStart, int selectionEnd, Document document, String prefix, String suffix) {
    CharSequence text = document.getCharsSequence();
    String selected = text.subSequence(selectionStart, selectionEnd).toString().trim();
    if (selected.length() < prefix.length() + suffix.length() || !selected.startsWith(prefix) || !selected.endsWith(suffix)) {
      return null;
    }
    int start = selectionStart;
    while (Character.isWhitespace(text.charAt(start))) start++;
    return new com.intellij.openapi.util.TextRange(start, start + selected.length());
  }
}
