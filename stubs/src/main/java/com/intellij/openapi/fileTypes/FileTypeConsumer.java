// Stand-in for the IDE platform's FileTypeConsumer: takes the file types a factory registers, with their extensions or name matchers.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileTypeConsumer {
  String EXTENSION_DELIMITER = ";";

  /** Registers the type under its default extension. */
  default void consume(@NotNull FileType fileType) {
    consume(fileType, fileType.getDefaultExtension());
  }

  /** Registers the type under the extensions given, separated by {@link #EXTENSION_DELIMITER}. */
  void consume(@NotNull FileType fileType, @NotNull String extensions);

  void consume(@NotNull FileType fileType, FileNameMatcher @NotNull ... matchers);

  @Nullable
  FileType getStandardFileTypeByName(@NotNull String name);
}
