// Stand-in for the IDE platform's FileBasedIndex: the service of file indexes; here only the input filter type.
package com.intellij.util.indexing;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileBasedIndex {
  public interface InputFilter {
    boolean acceptInput(VirtualFile file);
  }
}
