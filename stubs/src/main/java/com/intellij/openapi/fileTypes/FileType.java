// Stand-in for the IDE platform's FileType: a kind of file with a name, a default extension and an icon.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface FileType {
  FileType[] EMPTY_ARRAY = new FileType[0];

  @NotNull
  String getName();

  @NotNull
  String getDescription();

  @NotNull
  default String getDisplayName() {
    return getName();
  }

  @NotNull
  String getDefaultExtension();

  @Nullable
  Icon getIcon();

  boolean isBinary();

  default boolean isReadOnly() {
    return false;
  }

  /** The charset of the file's text; none for binary files and by default. */
  default String getCharset(@org.jetbrains.annotations.NotNull com.intellij.openapi.vfs.VirtualFile file, byte @org.jetbrains.annotations.NotNull [] content) {
    return null;
  }
}
