/*
 * Describes phar archives to the IDE as one shared file type that is binary and read-only, with
 * the archive icon and the default extension phar. The private constructor leaves INSTANCE as the
 * only object, so type checks elsewhere compare by identity.
 */
package com.jetbrains.php.phar;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PharFileType implements FileType {
  public static final String EXTENSION = "phar";
  public static final PharFileType INSTANCE = new PharFileType();

  private PharFileType() {
  }

  @Override
  @NotNull
  public String getName() {
    return "PHAR";
  }

  @NotNull
  public String getDescription() {
    return "Php Phar file";
  }

  @NotNull
  public String getDefaultExtension() {
    return EXTENSION;
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Archive;
  }

  @Override
  public boolean isBinary() {
    return true;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public String getCharset(@NotNull VirtualFile file, final byte[] content) {
    // No charset is reported, since the content is treated as binary.
    return null;
  }
}
