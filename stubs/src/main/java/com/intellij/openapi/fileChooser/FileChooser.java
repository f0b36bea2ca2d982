// Stand-in for the IDE platform's FileChooser: the file chooser dialog (here: nothing is chosen).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileChooser {
  public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    return new VirtualFile[0];
  }

  /** Nothing is chosen here. */
  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    return null;
  }

  /** As chooseFile, with the component the chooser would be shown over. */
  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, java.awt.Component parent, Project project, VirtualFile toSelect) {
    return chooseFile(descriptor, project, toSelect);
  }
}
