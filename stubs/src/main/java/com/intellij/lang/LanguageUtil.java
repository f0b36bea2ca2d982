// Stand-in for the IDE platform's LanguageUtil: languages in the order they are listed, by display name.
package com.intellij.lang;

import java.util.Comparator;

public final class LanguageUtil {
  public static final Comparator<Language> LANGUAGE_COMPARATOR = Comparator.comparing(Language::getDisplayName, String.CASE_INSENSITIVE_ORDER);

  private LanguageUtil() {
  }
}
