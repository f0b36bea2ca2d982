// Stand-in for the IDE platform's FileChooser: the file chooser dialog, answered with the files the user picks (the example
// host's user: the command's file) where the descriptor lets them be chosen; else nothing is chosen.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileChooser {
  /** What the user picks in a file chooser; none where nothing is set. */
  public static VirtualFile[] chosenByUser = new VirtualFile[0];

  public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    return java.util.Arrays.stream(chosenByUser).filter(descriptor::isFileSelectable).toArray(VirtualFile[]::new);
  }

  /** Calls back with the chosen files, where any are chosen. */
  public static void chooseFiles(FileChooserDescriptor descriptor, Project project, java.awt.Component parent, VirtualFile toSelect,
                                 com.intellij.util.Consumer<? super java.util.List<VirtualFile>> callback) {
    VirtualFile[] chosen = chooseFiles(descriptor, project, toSelect);
    if (chosen.length > 0) callback.consume(java.util.List.of(chosen));
  }

  /** The first file chosen, or null. */
  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    VirtualFile[] chosen = chooseFiles(descriptor, project, toSelect);
    return chosen.length == 0 ? null : chosen[0];
  }

  /** As chooseFile, with the component the chooser would be shown over. */
  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, java.awt.Component parent, Project project, VirtualFile toSelect) {
    return chooseFile(descriptor, project, toSelect);
  }
}
