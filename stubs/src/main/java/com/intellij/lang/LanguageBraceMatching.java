// Stand-in for the IDE platform's LanguageBraceMatching: the paired brace matcher each language registers (lang.braceMatcher).
package com.intellij.lang;

public final class LanguageBraceMatching extends LanguageExtension<PairedBraceMatcher> {
  public static final LanguageBraceMatching INSTANCE = new LanguageBraceMatching();

  private LanguageBraceMatching() {
    super("lang.braceMatcher");
  }
}
