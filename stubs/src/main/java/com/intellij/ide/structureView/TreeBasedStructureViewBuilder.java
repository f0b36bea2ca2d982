// Stand-in for the IDE platform's TreeBasedStructureViewBuilder: a structure view shown as a tree of its model.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;

public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
  public abstract StructureViewModel createStructureViewModel(Editor editor);

  /** A view over the model built for no editor; nothing is drawn here. */
  public StructureView createStructureView(com.intellij.openapi.fileEditor.FileEditor fileEditor, com.intellij.openapi.project.Project project) {
    StructureViewModel model = createStructureViewModel(null);
    return new StructureView() {
      @Override
      public StructureViewModel getTreeModel() {
        return model;
      }

      @Override
      public void dispose() {
      }
    };
  }
}
