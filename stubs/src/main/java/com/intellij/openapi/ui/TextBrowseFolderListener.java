// Stand-in for the IDE platform's TextBrowseFolderListener: opens a file chooser for a text field.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;

public class TextBrowseFolderListener {
  private final FileChooserDescriptor myDescriptor;

  public TextBrowseFolderListener(FileChooserDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  /** The path the chooser starts from, for the text in the field. */
  protected String expandPath(String path) {
    return path;
  }

  protected VirtualFile getInitialFile() {
    return null;
  }

  public TextBrowseFolderListener(FileChooserDescriptor descriptor, com.intellij.openapi.project.Project project) {
    this(descriptor);
  }

  /** Called with the file the user picked; the field shows its path. */
  protected void onFileChosen(VirtualFile chosenFile) {
  }
}
