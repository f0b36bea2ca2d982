// Stand-in for the IDE platform's ArchiveFileType: zip and jar archives.
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * Binary archive file type; this stub's getIcon gives null, unlike the platform's archive icon.
 */
public class ArchiveFileType implements FileType {
  public static final ArchiveFileType INSTANCE = new ArchiveFileType();

  protected ArchiveFileType() {
  }

  @Override
  public @NotNull String getName() {
    return "ARCHIVE";
  }

  @Override
  public @NotNull String getDescription() {
    return "Archive";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "zip";
  }

  @Override
  public @Nullable Icon getIcon() {
    return null;
  }

  @Override
  public boolean isBinary() {
    return true;
  }
}
