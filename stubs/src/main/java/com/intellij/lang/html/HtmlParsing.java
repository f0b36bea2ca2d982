// Stand-in for the IDE platform's HtmlParsing: builds an HTML document from a PsiBuilder; here the tokens stay flat.
package com.intellij.lang.html;

import com.intellij.lang.PsiBuilder;

import org.jetbrains.annotations.NotNull;

import java.util.Locale;

public class HtmlParsing {
  private final PsiBuilder myBuilder;

  public HtmlParsing(@NotNull PsiBuilder builder) {
    myBuilder = builder;
  }

  protected final PsiBuilder getBuilder() {
    return myBuilder;
  }

  public void parseDocument() {
    while (!myBuilder.eof()) myBuilder.advanceLexer();
  }

  /** The tag name that tags are matched by. */
  protected String normalizeTagName(@NotNull String originalTagName) {
    return originalTagName.toLowerCase(Locale.ROOT);
  }
}
