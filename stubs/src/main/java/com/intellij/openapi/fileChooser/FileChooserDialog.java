// Stand-in for the IDE platform's FileChooserDialog: asks the user for files; with no UI nothing is chosen.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileChooserDialog {
  VirtualFile[] choose(Project project, VirtualFile... toSelect);

  default VirtualFile[] choose(VirtualFile toSelect, Project project) {
    return choose(project, toSelect);
  }
}
