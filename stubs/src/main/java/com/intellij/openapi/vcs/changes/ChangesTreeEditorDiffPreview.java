// Stand-in for the IDE platform's ChangesTreeEditorDiffPreview: the diff of a changes tree's selection in an editor tab.
package com.intellij.openapi.vcs.changes;

import com.intellij.diff.impl.DiffEditorViewer;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.vcs.changes.ui.ChangesTree;

public abstract class ChangesTreeEditorDiffPreview implements Disposable {
  private final ChangesTree myTree;

  protected ChangesTreeEditorDiffPreview(ChangesTree tree) {
    myTree = tree;
  }

  public ChangesTree getTree() {
    return myTree;
  }

  protected abstract DiffEditorViewer createViewer();

  public abstract String getEditorTabName(ChangeViewDiffRequestProcessor.Wrapper wrapper);

  public void returnFocusToTree() {
  }

  @Override
  public void dispose() {
  }
}
