/*
 * Describes a build-file node in the Phing explorer tree: the node's element is the build file
 * itself, and it is drawn with the Phing icon and the file's name.
 */
package com.jetbrains.php.phing.ui.explorer;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.php.phing.PhingBuildFile;

import icons.PhingIcons;

public final class PhingBuildFileNodeDescriptor extends PhingNodeDescriptor {
  private final PhingBuildFile myBuildFile;

  public PhingBuildFileNodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor, PhingBuildFile buildFile) {
    super(project, parentDescriptor);
    myBuildFile = buildFile;
  }

  public PhingBuildFile getBuildFile() {
    return myBuildFile;
  }

  @Override
  public Object getElement() {
    return myBuildFile;
  }

  @Override
  public void customize(ColoredTreeCellRenderer component) {
    component.setIcon(PhingIcons.Phing);
    // The name is drawn in the error style when the build file reports that it does not exist, so
    // such a file stays listed but stands out.
    component.append(myBuildFile.getFile().getName(), myBuildFile.exists() ? SimpleTextAttributes.REGULAR_ATTRIBUTES
                                                                           : SimpleTextAttributes.ERROR_ATTRIBUTES);
  }
}
