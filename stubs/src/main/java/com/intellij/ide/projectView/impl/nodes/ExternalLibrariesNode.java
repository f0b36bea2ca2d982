// Stand-in for the IDE platform's ExternalLibrariesNode: the "External Libraries" node of the project view.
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

public class ExternalLibrariesNode extends ProjectViewNode<Project> {
  public ExternalLibrariesNode(@NotNull Project project, ViewSettings viewSettings) {
    super(project, project, viewSettings);
  }

  /** The library nodes; none are known to the stand-in. */
  @Override
  public @NotNull Collection<? extends AbstractTreeNode> getChildren() {
    return Collections.emptyList();
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    return false;
  }

  @Override
  protected void update(@NotNull PresentationData presentation) {
    presentation.setPresentableText("External Libraries");
  }
}
