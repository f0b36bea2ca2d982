// Stand-in for the IDE platform's DocumentUtil: offset and line helpers for documents.
package com.intellij.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

public final class DocumentUtil {
  private DocumentUtil() {
  }

  public static boolean isValidOffset(int offset, Document document) {
    return offset >= 0 && offset <= document.getTextLength();
  }

  /** The range of the line, without its line break. */
  public static TextRange getLineTextRange(Document document, int line) {
    return new TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line));
  }
}
