// Stand-in for the IDE platform's HtmlBuilder: collects HTML chunks, raw strings and line breaks.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class HtmlBuilder {
  private final StringBuilder myBuilder = new StringBuilder();

  public @NotNull HtmlBuilder append(@NotNull HtmlChunk chunk) {
    myBuilder.append(chunk);
    return this;
  }

  // Plain text is escaped, as a text chunk would be.
  public @NotNull HtmlBuilder append(@NotNull String text) {
    return append(HtmlChunk.text(text));
  }

  // Raw HTML is added as is, without escaping.
  public @NotNull HtmlBuilder appendRaw(@NotNull String html) {
    myBuilder.append(html);
    return this;
  }

  public @NotNull HtmlBuilder br() {
    myBuilder.append("<br/>");
    return this;
  }

  @Override
  public String toString() {
    return myBuilder.toString();
  }
}
