// Stand-in for the IDE platform's ExternalLibrariesWorkspaceModelNodesProvider: makes the External Libraries node of a kind of workspace library entity.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalLibrariesWorkspaceModelNodesProvider<T> {
  @NotNull Class<T> getWorkspaceClass();

  @Nullable AbstractTreeNode<?> createNode(@NotNull T entity, @NotNull Project project, ViewSettings settings);
}
