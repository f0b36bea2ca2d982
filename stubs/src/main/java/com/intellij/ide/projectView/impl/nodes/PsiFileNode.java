// Stand-in for the IDE platform's PsiFileNode: the project view node of a file.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public class PsiFileNode extends BasePsiNode<PsiFile> {
  public PsiFileNode(Project project, @NotNull PsiFile value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  public Collection<AbstractTreeNode> getChildrenImpl() {
    // Always empty here; the platform node lists an archive file's contents as its children.
    return Collections.emptyList();
  }

  @Override
  protected void updateImpl(@NotNull PresentationData data) {
    data.setPresentableText(getValue().getName());
  }
}
