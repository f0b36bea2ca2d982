// Stand-in for the IDE platform's OpenFileHyperlinkInfo: a console link that opens a file at a line.
package com.intellij.execution.filters;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileHyperlinkInfo implements HyperlinkInfo {
  private final OpenFileDescriptor myDescriptor;
  private final int myLine;

  public OpenFileHyperlinkInfo(OpenFileDescriptor descriptor) {
    myDescriptor = descriptor;
    myLine = 0;
  }

  public OpenFileHyperlinkInfo(Project project, VirtualFile file, int line) {
    // The descriptor here carries no line, unlike the platform's, which is given it.
    myDescriptor = new OpenFileDescriptor(project, file);
    myLine = line;
  }

  public OpenFileDescriptor getDescriptor() {
    return myDescriptor;
  }

  public int getLine() {
    return myLine;
  }

  @Override
  public void navigate(Project project) {
    myDescriptor.navigate(true);
  }
}
