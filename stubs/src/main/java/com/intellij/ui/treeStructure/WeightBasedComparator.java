// Stand-in for the IDE platform's WeightBasedComparator: orders tree nodes by weight, then (optionally) by name.
package com.intellij.ui.treeStructure;

import com.intellij.ide.util.treeView.NodeDescriptor;

import java.util.Comparator;

public class WeightBasedComparator implements Comparator<NodeDescriptor<?>> {
  private final boolean myCompareToString;

  public WeightBasedComparator() {
    this(false);
  }

  public WeightBasedComparator(boolean compareToString) {
    myCompareToString = compareToString;
  }

  @Override
  public int compare(NodeDescriptor<?> o1, NodeDescriptor<?> o2) {
    int byWeight = Integer.compare(o1.getWeight(), o2.getWeight());
    if (byWeight != 0 || !myCompareToString) return byWeight;
    return String.valueOf(o1).compareTo(String.valueOf(o2));
  }
}
