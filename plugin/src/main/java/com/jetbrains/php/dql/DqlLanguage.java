package com.jetbrains.php.dql;

import com.intellij.lang.Language;

/**
 * Doctrine Query Language, written in strings passed to the Doctrine query builder.
 */
public final class DqlLanguage extends Language {
  public static final DqlLanguage INSTANCE = new DqlLanguage();

  private DqlLanguage() {
    super("DQL");
  }

  @Override
  public String getDisplayName() {
    return "Doctrine Query Language";
  }
}
