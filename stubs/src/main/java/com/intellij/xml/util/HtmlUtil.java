// Stand-in for the IDE platform's HtmlUtil: small checks on HTML tags.
package com.intellij.xml.util;

import com.intellij.psi.xml.XmlTag;

public final class HtmlUtil {
  private HtmlUtil() {
  }

  public static boolean isScriptTag(XmlTag tag) {
    return tag != null && "script".equalsIgnoreCase(tag.getName());
  }
}
