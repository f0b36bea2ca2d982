// Stand-in for the IDE platform's SyntheticLibraryElementNode: the project view node of a library that a plugin adds (its value is the library).
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public class SyntheticLibraryElementNode extends ProjectViewNode<Object> {
  private final String myName;

  public SyntheticLibraryElementNode(Project project, @NotNull Object library, String name, ViewSettings settings) {
    super(project, library, settings);
    myName = name;
  }

  @Override
  public @NotNull Collection<? extends AbstractTreeNode> getChildren() {
    // Always empty, and contains below is always false; the platform node lists and checks the
    // library's roots.
    return Collections.emptyList();
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    return false;
  }

  @Override
  protected void update(@NotNull PresentationData presentation) {
    presentation.setPresentableText(myName);
  }
}
