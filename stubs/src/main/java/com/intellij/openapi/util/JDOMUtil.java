// Stand-in for the IDE platform's JDOMUtil: loads a JDOM document from text.
package com.intellij.openapi.util;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.StringReader;

public final class JDOMUtil {
  private JDOMUtil() {
  }

  public static @NotNull Document loadDocument(@NotNull CharSequence seq) throws IOException, JDOMException {
    return new SAXBuilder().build(new StringReader(seq.toString()));
  }
}
