// Stand-in for the IDE platform's XmlStringUtil: escaping text for XML and HTML.
package com.intellij.xml.util;

import com.intellij.openapi.util.text.StringUtil;

public final class XmlStringUtil {
  private XmlStringUtil() {}

  /** Escapes XML specials; with escapeSpaces, spaces become non-breaking. */
  public static String escapeString(String str, boolean escapeSpaces) {
    if (str == null) return null;
    String escaped = StringUtil.escapeXml(str);
    return escapeSpaces ? escaped.replace(" ", "&nbsp;") : escaped;
  }

  public static String escapeString(String str) {
    return escapeString(str, false);
  }
}
