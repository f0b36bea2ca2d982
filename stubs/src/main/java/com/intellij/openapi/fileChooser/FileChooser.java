// Stand-in for the IDE platform's FileChooser: the file chooser dialog (here: nothing is chosen).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileChooser {
  public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    return new VirtualFile[0];
  }

  /** Calls back with the chosen files; nothing is chosen here, so it never calls back. */
  public static void chooseFiles(FileChooserDescriptor descriptor, Project project, java.awt.Component parent, VirtualFile toSelect,
                                 com.intellij.util.Consumer<? super java.util.List<VirtualFile>> callback) {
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
