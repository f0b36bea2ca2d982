/*
 * Defines the singleton PHPT language, with ID and display name both PHPT, and links it back to
 * the PHPT file type so each resolves to the other.
 */
package com.jetbrains.php.phpt;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTLanguage extends Language {
  public static final Language INSTANCE = new PhpTLanguage();

  private PhpTLanguage() {
    super("PHPT");
  }

  @Nullable
  @Override
  public LanguageFileType getAssociatedFileType() {
    return PhpTFileType.INSTANCE;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "PHPT";
  }
}
