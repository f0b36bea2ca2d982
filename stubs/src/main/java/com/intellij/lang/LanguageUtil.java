// Stand-in for the IDE platform's LanguageUtil: languages in the order they are listed, by display name.
package com.intellij.lang;

import java.util.Comparator;

public final class LanguageUtil {
  public static final Comparator<Language> LANGUAGE_COMPARATOR = Comparator.comparing(Language::getDisplayName, String.CASE_INSENSITIVE_ORDER);

  private LanguageUtil() {
  }

  /** The language of a file, from its file type. */
  public static Language getFileLanguage(com.intellij.openapi.vfs.VirtualFile file) {
    if (file == null) return null;
    com.intellij.openapi.fileTypes.FileType type = com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByFileName(file.getName());
    return type instanceof com.intellij.openapi.fileTypes.LanguageFileType languageFileType ? languageFileType.getLanguage() : null;
  }

  /** The language of the file's PSI; the file type's language here. */
  public static Language getLanguageForPsi(com.intellij.openapi.project.Project project, com.intellij.openapi.vfs.VirtualFile file) {
    return getFileLanguage(file);
  }
}
