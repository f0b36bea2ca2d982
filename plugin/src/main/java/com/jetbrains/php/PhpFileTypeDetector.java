/*
 * Lets the platform's file type detection treat a file as PHP when its first text line is a
 * hash-bang line naming php.
 */
package com.jetbrains.php;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.util.io.ByteSequence;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileTypeDetector implements FileTypeRegistry.FileTypeDetector {
  @Nullable
  @Override
  public FileType detect(@NotNull final VirtualFile file, @NotNull final ByteSequence firstBytes, @Nullable final CharSequence firstCharsIfText) {
    // Any other first line gives null, so this detector makes no claim and the file type is
    // decided elsewhere.
    return FileUtil.isHashBangLine(firstCharsIfText, "php") ? PhpFileType.INSTANCE : null;
  }
}
