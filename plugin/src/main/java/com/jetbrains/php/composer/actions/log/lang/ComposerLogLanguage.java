/*
 * Declares the case-sensitive "Composer Log" language as a single shared instance. It is not
 * linked to any file type.
 */
package com.jetbrains.php.composer.actions.log.lang;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

public class ComposerLogLanguage extends Language {
  /**
   * Single shared instance. The private constructor stops any other from being created.
   */
  public static final Language INSTANCE = new ComposerLogLanguage();

  private ComposerLogLanguage() {
    super("Composer Log");
  }

  @Override
  public LanguageFileType getAssociatedFileType() {
    return null;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Composer Log";
  }

  @Override
  public boolean isCaseSensitive() {
    return true;
  }
}
