// Stand-in for the IDE platform's TextBrowseFolderListener: opens a file chooser for a text field.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;

public class TextBrowseFolderListener {
  private final FileChooserDescriptor myDescriptor;

  public TextBrowseFolderListener(FileChooserDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  protected VirtualFile getInitialFile() {
    return null;
  }
}
