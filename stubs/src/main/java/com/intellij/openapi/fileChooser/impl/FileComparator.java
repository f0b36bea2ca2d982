// Stand-in for the IDE platform's FileComparator: folders before files, then by name.
package com.intellij.openapi.fileChooser.impl;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.fileChooser.FileElement;

import java.util.Comparator;

public final class FileComparator implements Comparator<NodeDescriptor<?>> {
  private static final FileComparator INSTANCE = new FileComparator();

  public static FileComparator getInstance() {
    return INSTANCE;
  }

  @Override
  public int compare(NodeDescriptor<?> o1, NodeDescriptor<?> o2) {
    int byKind = Boolean.compare(!isDirectory(o1), !isDirectory(o2));
    return byKind != 0 ? byKind : String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
  }

  private static boolean isDirectory(NodeDescriptor<?> descriptor) {
    return descriptor.getElement() instanceof FileElement element && element.getFile() != null && element.getFile().isDirectory();
  }
}
