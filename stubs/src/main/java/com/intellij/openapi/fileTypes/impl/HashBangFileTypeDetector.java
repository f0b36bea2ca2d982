// Stand-in for the IDE platform's HashBangFileTypeDetector: a file whose first line is a hash-bang naming a program is of the given type.
package com.intellij.openapi.fileTypes.impl;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.util.io.ByteSequence;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Claims a file for the given type when its text starts with #! and the first line contains the
 * marker anywhere; otherwise it gives null.
 */
public class HashBangFileTypeDetector implements FileTypeRegistry.FileTypeDetector {
  private final FileType myFileType;
  private final String myMarker;

  public HashBangFileTypeDetector(@NotNull FileType fileType, @NotNull String marker) {
    myFileType = fileType;
    myMarker = marker;
  }

  @Nullable
  @Override
  public FileType detect(@NotNull VirtualFile file, @NotNull ByteSequence firstBytes, @Nullable CharSequence firstCharsIfText) {
    if (firstCharsIfText == null || firstCharsIfText.length() < 2 || firstCharsIfText.charAt(0) != '#' || firstCharsIfText.charAt(1) != '!') {
      return null;
    }
    String text = firstCharsIfText.toString();
    int lineEnd = text.indexOf('\n');
    String firstLine = lineEnd < 0 ? text : text.substring(0, lineEnd);
    return firstLine.contains(myMarker) ? myFileType : null;
  }

  @NotNull
  public String getMarker() {
    return myMarker;
  }
}
