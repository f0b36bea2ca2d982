// Stand-in for the IDE platform's AnalysisScope: the files an analysis runs over (the whole project, or the files given).
package com.intellij.analysis;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Set;

public class AnalysisScope {
  public static final int PROJECT = 1;
  public static final int FILES = 5;
  private final Project myProject;
  private final Set<VirtualFile> myFiles;

  public AnalysisScope(Project project) {
    this(project, null);
  }

  public AnalysisScope(Project project, Set<VirtualFile> files) {
    myProject = project;
    myFiles = files;
  }

  /** PROJECT for the whole project, FILES for the files given. */
  public int getScopeType() {
    return myFiles == null ? PROJECT : FILES;
  }

  public Project getProject() {
    return myProject;
  }

  public boolean contains(VirtualFile file) {
    return myFiles == null || myFiles.contains(file);
  }

  public boolean contains(PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file != null && (myFiles == null || contains(file.getVirtualFile()));
  }

  /** The same files as a search scope. */
  public com.intellij.psi.search.SearchScope toSearchScope() {
    return myFiles == null ? com.intellij.psi.search.GlobalSearchScope.projectScope(myProject)
                           : com.intellij.psi.search.GlobalSearchScope.filesScope(myProject, myFiles);
  }
}
