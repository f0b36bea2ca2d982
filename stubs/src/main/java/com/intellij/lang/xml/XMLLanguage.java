// Stand-in for the IDE platform's XMLLanguage: the XML language, base of HTML.
package com.intellij.lang.xml;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XMLLanguage extends Language {
  public static final XMLLanguage INSTANCE = new XMLLanguage();

  private XMLLanguage() {
    super("XML", "application/xml", "text/xml");
  }

  protected XMLLanguage(@Nullable Language baseLanguage, @NotNull String id, @NotNull String... mimeTypes) {
    super(baseLanguage, id, mimeTypes);
  }
}
