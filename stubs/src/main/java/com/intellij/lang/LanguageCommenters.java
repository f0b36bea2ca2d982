// Stand-in for the IDE platform's LanguageCommenters: the commenter of each language, as plug-ins register it
// under <lang.commenter language="..." implementationClass="..."/> in their META-INF/plugin.xml.
package com.intellij.lang;

public final class LanguageCommenters extends LanguageExtension<Commenter> {
  public static final LanguageCommenters INSTANCE = new LanguageCommenters();

  private LanguageCommenters() {
    super("lang.commenter");
  }
}
