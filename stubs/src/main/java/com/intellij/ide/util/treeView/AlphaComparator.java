// Stand-in for the IDE platform's AlphaComparator: orders tree nodes by their text, ignoring case.
package com.intellij.ide.util.treeView;

import java.util.Comparator;

public class AlphaComparator implements Comparator<NodeDescriptor> {
  public static final AlphaComparator INSTANCE = new AlphaComparator();

  protected AlphaComparator() {
  }

  @Override
  public int compare(NodeDescriptor d1, NodeDescriptor d2) {
    return String.valueOf(d1).compareToIgnoreCase(String.valueOf(d2));
  }
}
