/*
 * Defines one case-sensitive language for Composer log text, reached only through the shared
 * INSTANCE because the constructor is private.
 */
package com.jetbrains.php.composer.actions.log.lang;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

public final class ComposerLogLanguage extends Language {
  public static final Language INSTANCE = new ComposerLogLanguage();

  private ComposerLogLanguage() {
    super("Composer Log");
  }

  @Override
  public boolean isCaseSensitive() {
    return true;
  }

  @Override
  public LanguageFileType getAssociatedFileType() {
    // No file type is attached to this language; the Composer log PSI file reports the plain-text
    // type instead.
    return null;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Composer Log";
  }
}
