// Stand-in for the IDE platform's FileElement: the file a node of a file chooser tree shows.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

public class FileElement {
  private final VirtualFile myFile;
  private final String myName;

  public FileElement(VirtualFile file, String name) {
    myFile = file;
    myName = name;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
