/*
 * Adds the directory of bundled PHP stub data, located through _types.php next to
 * PhpStubDataMarker, to the set of indexed roots. The set is cached until the platform reports it
 * invalid.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.AdditionalIndexableFileSet;
import com.intellij.util.indexing.IndexableSetContributor;
import com.jetbrains.php.lang.psi.stubs.data.PhpStubDataMarker;

import gnu.trove.THashSet;

import java.net.URL;
import java.util.Collections;
import java.util.Set;

public class PhpIndexedRootProvider extends IndexableSetContributor {
  private volatile Set<VirtualFile> cachedFiles;

  @Override
  public Set<VirtualFile> getAdditionalRootsToIndex() {
    Set<VirtualFile> files = cachedFiles;
    if (files == null || AdditionalIndexableFileSet.filesInvalidated(files)) {
      // The set is rebuilt when absent or invalidated, and the volatile field makes the finished
      // set visible to other threads.
      cachedFiles = files = collectFiles();
    }
    return files;
  }

  public static PhpIndexedRootProvider getInstance() {
    return (PhpIndexedRootProvider)EP_NAME.findExtension(PhpIndexedRootProvider.class);
  }

  private static Set<VirtualFile> collectFiles() {
    Set<VirtualFile> files = new THashSet<VirtualFile>();
    URL url = PhpStubDataMarker.class.getResource("_types.php");
    assert url != null;
    VirtualFile sibling = VfsUtil.findFileByURL(url);
    assert sibling != null;
    VirtualFile parent = sibling.getParent();
    assert parent != null;
    // Only the direct children of that directory are added, not deeper descendants.
    Collections.addAll(files, parent.getChildren());
    return files;
  }
}
