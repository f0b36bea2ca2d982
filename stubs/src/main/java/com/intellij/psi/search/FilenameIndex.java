// Stand-in for the IDE platform's FilenameIndex: files by name. The stand-in host indexes
// nothing, so no file is found.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.Collections;

public final class FilenameIndex {
  private FilenameIndex() {
  }

  public static Collection<VirtualFile> getVirtualFilesByName(String name, GlobalSearchScope scope) {
    return Collections.emptyList();
  }

  public static Collection<VirtualFile> getVirtualFilesByName(Project project, String name, GlobalSearchScope scope) {
    return Collections.emptyList();
  }

  public static PsiFile[] getFilesByName(Project project, String name, GlobalSearchScope scope) {
    return PsiFile.EMPTY_ARRAY;
  }
}
