// Stand-in for the IDE platform's HtmlChunk: a piece of HTML, here escaped text optionally in a tag.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class HtmlChunk {
  private final String myHtml;

  private HtmlChunk(String html) {
    myHtml = html;
  }

  public static @NotNull HtmlChunk text(@NotNull String text) {
    return new HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
  }

  public static @NotNull HtmlChunk raw(@NotNull String html) {
    return new HtmlChunk(html);
  }

  public static @NotNull HtmlChunk nbsp() {
    return new HtmlChunk("&nbsp;");
  }

  public static @NotNull HtmlChunk br() {
    return new HtmlChunk("<br/>");
  }

  /** A link to the target with the given text. */
  public static @NotNull HtmlChunk link(@NotNull String target, @NotNull String text) {
    return new HtmlChunk("<a href=\"" + target.replace("\"", "&quot;") + "\">" + text(text) + "</a>");
  }

  public @NotNull HtmlChunk bold() {
    return new HtmlChunk("<b>" + myHtml + "</b>");
  }

  @Override
  public String toString() {
    return myHtml;
  }
}
