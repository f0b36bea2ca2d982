// Stand-in for the IDE platform's HtmlUtil: small checks on HTML tags.
package com.intellij.xml.util;

import com.intellij.psi.xml.XmlTag;

public final class HtmlUtil {
  private static final java.util.Set<String> SINGLE_TAGS = java.util.Set.of(
    "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");

  /** An HTML element that has no end tag (a void element). */
  public static boolean isSingleHtmlTag(@org.jetbrains.annotations.NotNull String tagName, boolean caseSensitive) {
    return SINGLE_TAGS.contains(caseSensitive ? tagName : tagName.toLowerCase(java.util.Locale.ROOT));
  }

  private HtmlUtil() {
  }

  public static boolean isScriptTag(XmlTag tag) {
    return tag != null && "script".equalsIgnoreCase(tag.getName());
  }
}
