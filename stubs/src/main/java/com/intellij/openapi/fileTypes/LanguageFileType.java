// Stand-in for the IDE platform's LanguageFileType: a text file type whose files are in one language.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

public abstract class LanguageFileType implements FileType {
  private final Language myLanguage;
  private final boolean mySecondary;

  protected LanguageFileType(@NotNull Language language) {
    this(language, false);
  }

  /** A secondary type is not the one its language names as its own. */
  protected LanguageFileType(@NotNull Language language, boolean secondary) {
    myLanguage = language;
    mySecondary = secondary;
  }

  public boolean isSecondary() {
    return mySecondary;
  }

  @NotNull
  public final Language getLanguage() {
    return myLanguage;
  }

  @Override
  public final boolean isBinary() {
    return false;
  }

  @Override
  public String toString() {
    return getName();
  }
}
