// Stand-in for the IDE platform's StructureViewModel: the tree a structure view shows.
package com.intellij.ide.structureView;

public interface StructureViewModel {
  StructureViewTreeElement getRoot();

  /** Lets the view know, without building children, which nodes always expand or never do. */
  interface ElementInfoProvider extends StructureViewModel {
    boolean isAlwaysShowsPlus(StructureViewTreeElement element);

    boolean isAlwaysLeaf(StructureViewTreeElement element);
  }
}
