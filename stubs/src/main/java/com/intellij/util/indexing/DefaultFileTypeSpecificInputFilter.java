// Stand-in for the IDE platform's DefaultFileTypeSpecificInputFilter: accepts files of the given
// types, as the file type registry tells a file's type.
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
    FileType fileType = com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByFile(file);
    for (FileType type : myFileTypes) {
      if (type == fileType) return true;
    }
    return false;
  }
}
