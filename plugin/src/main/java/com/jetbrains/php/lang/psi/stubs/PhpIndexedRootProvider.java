/*
 * Adds the bundled PHP stub files to the IDE's index. It finds the directory that holds the
 * "_types.php" resource next to PhpStubDataMarker and offers every direct child of that directory
 * as an extra root. The set is cached and rebuilt only when it is missing or the platform reports
 * its files invalidated.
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

import org.jetbrains.annotations.NotNull;

public class PhpIndexedRootProvider extends IndexableSetContributor {
  /**
   * Volatile so a set built on one thread is seen whole by other threads; two threads may both
   * rebuild it, with the same result.
   */
  private volatile Set<VirtualFile> cachedFiles;

  @NotNull
  public Set<VirtualFile> getAdditionalRootsToIndex() {
    Set<VirtualFile> files = cachedFiles;
    if (files == null || AdditionalIndexableFileSet.filesInvalidated(files)) {
      cachedFiles = files = collectFiles();
    }
    assert files != null;
    return files;
  }

  public static PhpIndexedRootProvider getInstance() {
    return EP_NAME.findExtension(PhpIndexedRootProvider.class);
  }

  private static Set<VirtualFile> collectFiles() {
    Set<VirtualFile> files = new THashSet<VirtualFile>();

    URL url = PhpStubDataMarker.class.getResource("_types.php");
    assert url != null;
    VirtualFile typesFile = VfsUtil.findFileByURL(url);
    assert typesFile != null;

    VirtualFile parent = typesFile.getParent();
    assert parent != null;
    // Only direct children are added, not a recursive walk; the marker file itself is among them.
    Collections.addAll(files, parent.getChildren());
    return files;
  }
}
