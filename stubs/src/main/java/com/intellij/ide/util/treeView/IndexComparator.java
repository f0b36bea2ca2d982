// Stand-in for the IDE platform's IndexComparator: keeps tree nodes in the order the structure gives.
package com.intellij.ide.util.treeView;

import java.util.Comparator;

public final class IndexComparator implements Comparator<NodeDescriptor<?>> {
  private static final IndexComparator INSTANCE = new IndexComparator();

  public static IndexComparator getInstance() {
    return INSTANCE;
  }

  @Override
  public int compare(NodeDescriptor<?> o1, NodeDescriptor<?> o2) {
    return 0;
  }
}
