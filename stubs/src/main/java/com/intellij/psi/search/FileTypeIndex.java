// Stand-in for the IDE platform's FileTypeIndex: files by type. The stand-in host indexes
// nothing, so no file is found.
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Collections;

public final class FileTypeIndex {
  private FileTypeIndex() {
  }

  public static Collection<VirtualFile> getFiles(FileType fileType, GlobalSearchScope scope) {
    return Collections.emptyList();
  }
}
