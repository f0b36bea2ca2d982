// Stand-in for the IDE platform's IndexableFilesIterationMethods: hands every file under the roots that the filter
// accepts to the iterator.
package com.intellij.util.indexing.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;

import java.util.Collection;

public final class IndexableFilesIterationMethods {
  private IndexableFilesIterationMethods() {
  }

  public static boolean iterateRoots(Project project, Collection<? extends VirtualFile> roots, ContentIterator iterator,
                                     VirtualFileFilter filter) {
    for (VirtualFile root : roots) {
      if (root != null && !VfsUtilCore.iterateChildrenRecursively(root, filter, iterator)) return false;
    }
    return true;
  }
}
