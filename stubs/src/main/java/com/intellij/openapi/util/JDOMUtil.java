// Stand-in for the IDE platform's JDOMUtil: loads a JDOM document from text.
package com.intellij.openapi.util;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.StringReader;

public final class JDOMUtil {
  /** The text with characters XML can't hold replaced by '?'. */
  public static String legalizeText(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) sb.append(c < 0x20 && c != '\t' && c != '\n' && c != '\r' ? '?' : c);
    return sb.toString();
  }

  private JDOMUtil() {
  }

  public static @NotNull Document loadDocument(@NotNull CharSequence seq) throws IOException, JDOMException {
    return new SAXBuilder().build(new StringReader(seq.toString()));
  }
}
