// Stand-in for the IDE platform's StructureViewModel: the tree a structure view shows.
package com.intellij.ide.structureView;

public interface StructureViewModel {
  StructureViewTreeElement getRoot();

  /** Lets the view know, without building children, which nodes always expand or never do. */
  interface ElementInfoProvider extends StructureViewModel {
    boolean isAlwaysShowsPlus(StructureViewTreeElement element);

    boolean isAlwaysLeaf(StructureViewTreeElement element);
  }

  /** Says which nodes open by themselves when the view appears. */
  interface ExpandInfoProvider {
    boolean isAutoExpand(StructureViewTreeElement element);

    boolean isSmartExpand();
  }
}
