// Stand-in for the IDE platform's FileTypeIndex: files by type, among the files the host opened in the scope's project.
package com.intellij.psi.search;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FileTypeIndex {
  private FileTypeIndex() {
  }

  public static Collection<VirtualFile> getFiles(FileType fileType, GlobalSearchScope scope) {
    List<VirtualFile> result = new ArrayList<>();
    if (!(scope.getProject() instanceof HostProject project)) return result;
    for (VirtualFile file : project.getFiles()) {
      if (file.getFileType() == fileType && scope.contains(file)) result.add(file);
    }
    return result;
  }
}
