// Stand-in for the IDE platform's VirtualFilePattern: matches a file by its file type.
package com.intellij.patterns;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.Nullable;

public class VirtualFilePattern implements ElementPattern<VirtualFile> {
  private FileType myFileType;

  /**
   * Sets the type on this pattern and returns it, where the platform returns a new pattern.
   */
  public VirtualFilePattern ofType(FileType fileType) {
    myFileType = fileType;
    return this;
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return accepts(o, new ProcessingContext());
  }

  @Override
  public boolean accepts(@Nullable Object o, ProcessingContext context) {
    return o instanceof VirtualFile && (myFileType == null || myFileType.equals(((VirtualFile)o).getFileType()));
  }
}
