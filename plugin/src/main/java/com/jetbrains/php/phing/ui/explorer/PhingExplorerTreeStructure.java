/*
 * Gives the Phing tool window tree its shape from the project's Phing state: a root that lists the
 * build files, and under each build file the targets it shows. Children are read from
 * PhingStateService each time they are asked for, so a rebuild reflects the current build files
 * and hide settings. Build files and targets get their own node descriptors, and the root gets a
 * descriptor that draws nothing. Nothing is ever committed.
 */
package com.jetbrains.php.phing.ui.explorer;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.jetbrains.php.phing.PhingBuildFile;
import com.jetbrains.php.phing.PhingBuildTarget;
import com.jetbrains.php.phing.PhingStateService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Root, then the build files, then their targets. When hiding is on, the targets marked to hide
 * and those declared hidden are left out.
 */
public final class PhingExplorerTreeStructure extends AbstractTreeStructure {
  private final Project myProject;
  /**
   * A plain sentinel object that the tree code recognises by identity, so it can never be mistaken
   * for a build file or a target.
   */
  private final Object myRoot = new Object();

  public PhingExplorerTreeStructure(Project project) {
    myProject = project;
  }

  @Override
  public @NotNull Object getRootElement() {
    return myRoot;
  }

  @Override
  public Object @NotNull [] getChildElements(@NotNull Object element) {
    PhingStateService state = PhingStateService.getInstance(myProject);
    if (element == myRoot) {
      return state.getBuildFiles().toArray();
    }
    if (element instanceof PhingBuildFile) {
      PhingBuildFile buildFile = (PhingBuildFile)element;
      List<PhingBuildTarget> targets = new ArrayList<>();
      for (PhingBuildTarget target : buildFile.getTargets()) {
        // Reads as "hiding off, or (not declared hidden and not in the file's hide list)". With
        // hiding on, a target named "deploy" in the hide list is dropped. With hiding off, every
        // target is kept.
        if (!state.isHideTargets() || !target.isHidden() && !buildFile.getTargetsToHide().contains(target.getName())) {
          targets.add(target);
        }
      }
      return targets.toArray();
    }
    // Targets and any other elements are leaves.
    return new Object[0];
  }

  @Override
  public Object getParentElement(@NotNull Object element) {
    // A target's parent is its context build file, which matches the build file that lists it
    // under the root.
    if (element instanceof PhingBuildTarget) return ((PhingBuildTarget)element).getContextBuildFile();
    return element instanceof PhingBuildFile ? myRoot : null;
  }

  @Override
  public @NotNull NodeDescriptor<?> createDescriptor(@NotNull Object element, NodeDescriptor<?> parentDescriptor) {
    if (element instanceof PhingBuildFile) {
      return new PhingBuildFileNodeDescriptor(myProject, parentDescriptor, (PhingBuildFile)element);
    }
    if (element instanceof PhingBuildTarget) {
      return new PhingTargetNodeDescriptor(myProject, parentDescriptor, (PhingBuildTarget)element);
    }
    // Only the root reaches this branch. Its descriptor returns the element and draws nothing.
    return new PhingNodeDescriptor(myProject, parentDescriptor) {
      @Override
      public Object getElement() {
        return element;
      }

      @Override
      public void customize(ColoredTreeCellRenderer component) {
      }
    };
  }

  @Override
  public void commit() {
  }

  @Override
  public boolean hasSomethingToCommit() {
    return false;
  }
}
