// Stand-in for the IDE platform's TreeHandlerChangesTreeTracker: keeps a diff viewer on the tree's selection (here: tracks nothing).
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.diff.impl.DiffEditorViewer;

public class TreeHandlerChangesTreeTracker {
  public TreeHandlerChangesTreeTracker(ChangesTree tree, DiffEditorViewer viewer, ChangesTreeDiffPreviewHandler handler,
                                       boolean updateOnSelection) {
  }

  public void track() {
  }
}
