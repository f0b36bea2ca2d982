// Stand-in for the grammar checker's TextContent: the prose extracted from a PSI element, which the checker reads.
package com.intellij.grazie.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class TextContent {
  /** The kind of text, which decides the checks that run on it. */
  public enum TextDomain {
    LITERALS, COMMENTS, DOCUMENTATION, PLAIN_TEXT
  }

  private final String myText;
  private final TextDomain myDomain;

  TextContent(@NotNull String text, @NotNull TextDomain domain) {
    myText = text;
    myDomain = domain;
  }

  public @NotNull TextDomain getDomain() {
    return myDomain;
  }

  @Override
  public @NotNull String toString() {
    return myText;
  }

  /** The fragments one after the other; null when there are none. */
  public static @Nullable TextContent join(@NotNull List<? extends TextContent> fragments) {
    return join(fragments, "");
  }

  /** The fragments separated by the given whitespace character; null when there are none. */
  public static @Nullable TextContent joinWithWhitespace(char whitespace, @NotNull List<? extends TextContent> fragments) {
    return join(fragments, String.valueOf(whitespace));
  }

  private static TextContent join(List<? extends TextContent> fragments, String separator) {
    if (fragments.isEmpty()) return null;
    StringBuilder text = new StringBuilder();
    for (TextContent fragment : fragments) {
      if (text.length() > 0) text.append(separator);
      text.append(fragment.toString());
    }
    return new TextContent(text.toString(), fragments.get(0).getDomain());
  }
}
