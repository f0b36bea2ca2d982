// Stand-in for the IDE platform's IndexableFilesIterator: walks the files of one set of roots for indexing.
package com.intellij.util.indexing.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.vfs.VirtualFileFilter;
import com.intellij.util.indexing.roots.kind.IndexableSetOrigin;

import java.util.Set;

public interface IndexableFilesIterator {
  String getDebugName();

  String getIndexingProgressText();

  String getRootsScanningProgressText();

  IndexableSetOrigin getOrigin();

  boolean iterateFiles(Project project, ContentIterator fileIterator, VirtualFileFilter fileFilter);

  Set<String> getRootUrls(Project project);
}
