// Stand-in for the IDE platform's PathInfo: the project file a web server request was resolved to.
package org.jetbrains.builtInWebServer;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public class PathInfo {
  private final VirtualFile myFile;

  public PathInfo(VirtualFile file) {
    myFile = file;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public FileType getFileType() {
    return myFile.getFileType();
  }
}
