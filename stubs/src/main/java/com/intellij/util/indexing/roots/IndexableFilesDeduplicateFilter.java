// Stand-in for the IDE platform's IndexableFilesDeduplicateFilter: accepts each file once, however many roots reach it.
package com.intellij.util.indexing.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;

import java.util.HashSet;
import java.util.Set;

public final class IndexableFilesDeduplicateFilter implements VirtualFileFilter {
  private final Set<VirtualFile> mySeen = new HashSet<>();

  private IndexableFilesDeduplicateFilter() {
  }

  public static IndexableFilesDeduplicateFilter create() {
    return new IndexableFilesDeduplicateFilter();
  }

  @Override
  public synchronized boolean accept(VirtualFile file) {
    return mySeen.add(file);
  }
}
