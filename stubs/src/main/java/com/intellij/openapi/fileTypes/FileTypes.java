// Stand-in for the IDE platform's FileTypes: the always-present file types.
package com.intellij.openapi.fileTypes;

public class FileTypes {
  public static final LanguageFileType PLAIN_TEXT = PlainTextFileType.INSTANCE;
  public static final FileType UNKNOWN = UnknownFileType.INSTANCE;

  protected FileTypes() {
  }
}
