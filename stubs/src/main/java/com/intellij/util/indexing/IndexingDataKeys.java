// Stand-in for the IDE platform's IndexingDataKeys: user data keys set on files while indexing.
package com.intellij.util.indexing;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public final class IndexingDataKeys {
  public static final Key<VirtualFile> VIRTUAL_FILE = Key.create("Context virtual file");

  private IndexingDataKeys() {
  }
}
