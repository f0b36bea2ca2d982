// Stand-in for the IDE platform's FileNodeDescriptor: a file chooser tree node for one file element.
package com.intellij.openapi.fileChooser.ex;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.fileChooser.FileElement;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

public class FileNodeDescriptor extends NodeDescriptor<FileElement> {
  private final FileElement myElement;
  private final Icon myIcon;

  public FileNodeDescriptor(Project project, FileElement element, NodeDescriptor<?> parentDescriptor, Icon icon) {
    super(project, parentDescriptor);
    myElement = element;
    myIcon = icon;
  }

  @Override
  public boolean update() {
    // This stub never refreshes; the platform recomputes the node's name and icon and reports
    // whether they changed.
    return false;
  }

  @Override
  public FileElement getElement() {
    return myElement;
  }

  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public String toString() {
    return myElement.getName();
  }
}
