// Stand-in for the IDE platform's ProjectViewDirectoryHelper: the child nodes the project view shows for a directory.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProjectViewDirectoryHelper {
  private final Project myProject;

  public ProjectViewDirectoryHelper(Project project) {
    myProject = project;
  }

  public static ProjectViewDirectoryHelper getInstance(Project project) {
    return new ProjectViewDirectoryHelper(project);
  }

  /** A node for each subdirectory, then for each file. */
  public Collection<AbstractTreeNode> getDirectoryChildren(PsiDirectory directory, ViewSettings settings, boolean withSubDirectories) {
    List<AbstractTreeNode> children = new ArrayList<>();
    if (withSubDirectories) {
      for (PsiDirectory subdirectory : directory.getSubdirectories()) {
        children.add(new PsiDirectoryNode(myProject, subdirectory, settings));
      }
    }
    for (PsiFile file : directory.getFiles()) {
      children.add(new PsiFileNode(myProject, file, settings));
    }
    return children;
  }
}
