// Stand-in for the IDE platform's OpenFileDescriptor: a place in a file to open.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

public class OpenFileDescriptor implements Navigatable {
  private final Project myProject;
  private final VirtualFile myFile;

  public OpenFileDescriptor(Project project, VirtualFile file) {
    myProject = project;
    myFile = file;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public Project getProject() {
    return myProject;
  }
}
