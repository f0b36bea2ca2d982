// Stand-in for the IDE platform's UniqueVFilePathBuilder: short paths that tell files of the same name apart.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class UniqueVFilePathBuilder {
  private static final UniqueVFilePathBuilder INSTANCE = new UniqueVFilePathBuilder();

  public static UniqueVFilePathBuilder getInstance() {
    return INSTANCE;
  }

  /** The file's path; this stand-in does not shorten it. */
  public @NotNull String getUniqueVirtualFilePath(@NotNull Project project, @NotNull VirtualFile file) {
    return file.getPath();
  }
}
