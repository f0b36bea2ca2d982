// Stand-in for the IDE platform's ProjectViewNode: a node of the project view, with its view settings.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectViewNode<Value> extends AbstractTreeNode<Value> {
  private final ViewSettings mySettings;

  protected ProjectViewNode(Project project, @NotNull Value value, ViewSettings viewSettings) {
    super(project, value);
    mySettings = viewSettings;
  }

  /** Whether the file shows under this node. */
  public abstract boolean contains(@NotNull VirtualFile file);

  public final ViewSettings getSettings() {
    return mySettings;
  }

  public @Nullable VirtualFile getVirtualFile() {
    return null;
  }

  public @Nullable String getNavigateActionText(boolean focusEditor) {
    return null;
  }
}
