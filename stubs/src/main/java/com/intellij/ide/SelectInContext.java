// Stand-in for the IDE platform's SelectInContext: the file and place a "Select In" starts from.
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface SelectInContext {
  Project getProject();

  VirtualFile getVirtualFile();

  Object getSelectorInFile();
}
