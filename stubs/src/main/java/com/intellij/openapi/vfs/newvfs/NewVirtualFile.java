// Stand-in for the IDE platform's NewVirtualFile: a file of a file system that the IDE keeps in its own records.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class NewVirtualFile extends VirtualFile {
  public VirtualFile refreshAndFindChild(String name) {
    return findChild(name);
  }


  /** Marks the file for the next refresh; the stand-in reads files afresh each time. */
  public void markDirty() {
  }

  /** Marks the file and all below it for the next refresh; nothing is cached here. */
  public void markDirtyRecursively() {
  }
}
