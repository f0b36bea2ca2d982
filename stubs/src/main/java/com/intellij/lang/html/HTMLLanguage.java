// Stand-in for the IDE platform's HTMLLanguage: the HTML language, a kind of XML.
package com.intellij.lang.html;

import com.intellij.lang.xml.XMLLanguage;

public class HTMLLanguage extends XMLLanguage {
  public static final HTMLLanguage INSTANCE = new HTMLLanguage();

  private HTMLLanguage() {
    super(XMLLanguage.INSTANCE, "HTML", "text/html");
  }

  protected HTMLLanguage(@org.jetbrains.annotations.NotNull com.intellij.lang.Language baseLanguage,
                         @org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull String... mime) {
    super(baseLanguage, name, mime);
  }
}
