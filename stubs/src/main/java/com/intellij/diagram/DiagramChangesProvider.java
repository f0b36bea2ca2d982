// Stand-in for the IDE platform's DiagramChangesProvider: for files of a type, builds the tracker of changes shown as a diagram.
package com.intellij.diagram;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class DiagramChangesProvider {
  public abstract boolean accept(FileType type, String filename);

  public abstract ChangeTracker createTracker(Project project, PsiFile before, PsiFile after);
}
