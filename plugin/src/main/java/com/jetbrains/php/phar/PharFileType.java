/*
 * Describes the phar archive file type as a single shared instance, marked binary and read-only
 * and shown with the archive icon. The constructor is private, and IgnorePharAction identifies
 * phar files by comparing their type against INSTANCE by reference.
 */
package com.jetbrains.php.phar;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PharFileType implements FileType {
  public static final String EXTENSION = "phar";
  public static final PharFileType INSTANCE = new PharFileType();

  private PharFileType() {}

  @Override
  public @NotNull String getName() {
    return "PHAR";
  }

  @Override
  public @NotNull String getDescription() {
    return PhpBundle.message("phar.file.type.description");
  }

  @Override
  public @NotNull String getDefaultExtension() {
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
  public String getCharset(final @NotNull VirtualFile file, final @NotNull byte[] content) {
    // No charset is reported because the content is binary.
    return null;
  }
}
