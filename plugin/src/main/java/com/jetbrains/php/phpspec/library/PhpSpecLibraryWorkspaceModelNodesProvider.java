/*
 * Shows a PhpSpec library as a node under the project view's external libraries, one node per
 * PhpSpec library workspace entity. createNode resolves the entity's included root through
 * PhpSpecLibraryService and wraps that single root in a node that is merged into the PHP libraries
 * node.
 */
package com.jetbrains.php.phpspec.library;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNodesProvider;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.library.PhpExternalLibrariesNodePatcher;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PhpSpecLibraryWorkspaceModelNodesProvider implements ExternalLibrariesWorkspaceModelNodesProvider<PhpSpecLibraryEntity> {
  @Override
  public @NotNull Class<PhpSpecLibraryEntity> getWorkspaceClass() {
    return PhpSpecLibraryEntity.class;
  }

  @Override
  public @Nullable AbstractTreeNode<?> createNode(@NotNull PhpSpecLibraryEntity entity, @NotNull Project project, ViewSettings settings) {
    VirtualFile includedRoot = PhpSpecLibraryService.getIncludedRoot(entity);
    // Without a resolved root there is nothing to display, so no node is created for this entity.
    if (includedRoot == null) {
      return null;
    }
    return new PhpExternalLibrariesNodePatcher.NodeToIncludeIntoPhpLibrariesNode(
      project, Collections.singleton(includedRoot), "PhpSpec", settings);
  }
}
