// Stand-in for the IDE platform's HtmlChunk: a piece of HTML: escaped text, raw HTML, or an element with children.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class HtmlChunk {
  private final String myHtml;

  private HtmlChunk(String html) {
    myHtml = html;
  }

  public static @NotNull HtmlChunk text(@NotNull String text) {
    return new HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
  }

  /** HTML taken as it is. */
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

  public static @NotNull Element tag(@NotNull String tagName) {
    return new Element(tagName, List.of());
  }

  public static @NotNull Element p() {
    return tag("p");
  }

  public static @NotNull Element ul() {
    return tag("ul");
  }

  public static @NotNull Element li() {
    return tag("li");
  }

  public @NotNull HtmlChunk bold() {
    return wrapWith("b");
  }

  public @NotNull Element wrapWith(@NotNull String tagName) {
    return wrapWith(tag(tagName));
  }

  public @NotNull Element wrapWith(@NotNull Element element) {
    return element.child(this);
  }

  @Override
  public String toString() {
    return myHtml;
  }

  public static final class Element extends HtmlChunk {
    private final String myTag;
    private final List<HtmlChunk> myChildren;

    private Element(String tag, List<HtmlChunk> children) {
      super(null);
      myTag = tag;
      myChildren = children;
    }

    public @NotNull Element child(@NotNull HtmlChunk child) {
      List<HtmlChunk> children = new ArrayList<>(myChildren);
      children.add(child);
      return new Element(myTag, children);
    }

    public @NotNull Element children(@NotNull HtmlChunk... children) {
      Element result = this;
      for (HtmlChunk child : children) result = result.child(child);
      return result;
    }

    @Override
    public String toString() {
      StringBuilder html = new StringBuilder("<").append(myTag).append('>');
      for (HtmlChunk child : myChildren) html.append(child);
      return html.append("</").append(myTag).append('>').toString();
    }
  }

  public boolean isEmpty() {
    return myHtml.isEmpty();
  }

  /** Joins the chunks into one, with the separator between them. */
  public static @NotNull java.util.stream.Collector<HtmlChunk, ?, HtmlChunk> toFragment(@NotNull HtmlChunk separator) {
    return java.util.stream.Collectors.collectingAndThen(
      java.util.stream.Collectors.mapping(HtmlChunk::toString, java.util.stream.Collectors.joining(separator.myHtml)), HtmlChunk::new);
  }
}
