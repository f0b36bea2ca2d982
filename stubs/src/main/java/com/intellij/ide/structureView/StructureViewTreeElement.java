// Stand-in for the IDE platform's StructureViewTreeElement: one node of a structure view.
package com.intellij.ide.structureView;

public interface StructureViewTreeElement {
  Object getValue();

  StructureViewTreeElement[] getChildren();
}
