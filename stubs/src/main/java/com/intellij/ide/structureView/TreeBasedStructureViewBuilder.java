// Stand-in for the IDE platform's TreeBasedStructureViewBuilder: a structure view shown as a tree of its model.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;

public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
  public abstract StructureViewModel createStructureViewModel(Editor editor);
}
