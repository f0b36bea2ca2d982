// Stand-in for the IDE platform's TreeHandlerEditorDiffPreview: an editor diff preview of a changes tree through a handler.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.vcs.changes.ChangesTreeEditorDiffPreview;

public abstract class TreeHandlerEditorDiffPreview extends ChangesTreeEditorDiffPreview {
  private final ChangesTreeDiffPreviewHandler myHandler;

  protected TreeHandlerEditorDiffPreview(ChangesTree tree, ChangesTreeDiffPreviewHandler handler) {
    super(tree);
    myHandler = handler;
  }

  public ChangesTreeDiffPreviewHandler getHandler() {
    return myHandler;
  }
}
