// Stand-in for the IDE platform's DefaultFileTypeSpecificInputFilter: accepts files of the given
// types, told here by their default extension.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public class DefaultFileTypeSpecificInputFilter implements FileBasedIndex.InputFilter {
  private final FileType[] myFileTypes;

  public DefaultFileTypeSpecificInputFilter(FileType... fileTypes) {
    myFileTypes = fileTypes;
  }

  @Override
  public boolean acceptInput(VirtualFile file) {
    for (FileType type : myFileTypes) {
      String extension = file.getExtension();
      if (extension != null && extension.equalsIgnoreCase(type.getDefaultExtension())) return true;
    }
    return false;
  }
}
