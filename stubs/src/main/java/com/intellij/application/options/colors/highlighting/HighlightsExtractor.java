// Stand-in for the IDE platform's HighlightsExtractor: strips the known <tag>...</tag> marks from a colour page's demo
// text and records where each marked range lies in the stripped text.
package com.intellij.application.options.colors.highlighting;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class HighlightsExtractor {
  private final Map<String, TextAttributesKey> myTags;

  public HighlightsExtractor(Map<String, TextAttributesKey> tags) {
    myTags = tags;
  }

  public String extractHighlights(String text, List<TextRange> highlights) {
    StringBuilder out = new StringBuilder();
    Deque<Integer> starts = new ArrayDeque<>();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c == '<') {
        int end = text.indexOf('>', i);
        if (end > i) {
          String name = text.substring(i + 1, end);
          boolean closing = name.startsWith("/");
          if (closing) name = name.substring(1);
          if (myTags.containsKey(name)) {
            if (closing) {
              if (!starts.isEmpty()) highlights.add(new TextRange(starts.pop(), out.length()));
            }
            else {
              starts.push(out.length());
            }
            i = end + 1;
            continue;
          }
        }
      }
      out.append(c);
      i++;
    }
    return out.toString();
  }
}
