// Stand-in for the IDE platform's LineTokenizer: splits text into lines at \n, \r\n or \r.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class LineTokenizer {
  private LineTokenizer() {
  }

  public static String @NotNull [] tokenize(@NotNull CharSequence text, boolean includeSeparators) {
    List<String> lines = new ArrayList<>();
    int start = 0;
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c == '\n' || c == '\r') {
        int end = i;
        i += c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n' ? 2 : 1;
        lines.add(text.subSequence(start, includeSeparators ? i : end).toString());
        start = i;
      }
      else {
        i++;
      }
    }
    if (start < text.length()) lines.add(text.subSequence(start, text.length()).toString());
    return lines.toArray(new String[0]);
  }

  public static String @NotNull [] tokenize(char @NotNull [] chars, boolean includeSeparators) {
    return tokenize(new String(chars), includeSeparators);
  }
}
