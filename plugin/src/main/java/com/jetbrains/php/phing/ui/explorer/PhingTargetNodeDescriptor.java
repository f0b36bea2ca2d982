/*
 * Draws one Phing target node. The hiding icon depends only on the build file's hide list, so a
 * listed target still shows that icon when hiding is off and the target stays in the tree.
 */
package com.jetbrains.php.phing.ui.explorer;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.php.phing.PhingBuildTarget;

import icons.PhingIcons;

/**
 * A target: the default target in bold, a target marked to hide with its own icon, the
 * description in grey.
 */
public final class PhingTargetNodeDescriptor extends PhingNodeDescriptor {
  private final PhingBuildTarget myTarget;

  public PhingTargetNodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor, PhingBuildTarget target) {
    super(project, parentDescriptor);
    myTarget = target;
  }

  public PhingBuildTarget getTarget() {
    return myTarget;
  }

  @Override
  public Object getElement() {
    return myTarget;
  }

  @Override
  public void customize(ColoredTreeCellRenderer component) {
    // Checks only the build file's hide list, not isHidden(), so a target declared hidden gets the
    // plain icon.
    boolean marked = myTarget.getContextBuildFile().getTargetsToHide().contains(myTarget.getName());
    component.setIcon(marked ? PhingIcons.Target_hiding : PhingIcons.Target);
    // A null name is drawn as an empty string, not "null".
    component.append(StringUtil.notNullize(myTarget.getName()),
                     myTarget.isDefault() ? SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES : SimpleTextAttributes.REGULAR_ATTRIBUTES);
    // For name "build" and description "Compiles sources", the node reads "build (Compiles
    // sources)", with the parenthesised part in grey. An empty or null description adds nothing.
    if (!StringUtil.isEmpty(myTarget.getDescription())) {
      component.append(" (" + myTarget.getDescription() + ")", SimpleTextAttributes.GRAY_ATTRIBUTES);
    }
  }
}
