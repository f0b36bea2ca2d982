// Stand-in for the IDE platform's StructureView: the shown structure view of a file (no component here).
package com.intellij.ide.structureView;

import com.intellij.openapi.Disposable;

public interface StructureView extends Disposable {
  StructureViewModel getTreeModel();
}
