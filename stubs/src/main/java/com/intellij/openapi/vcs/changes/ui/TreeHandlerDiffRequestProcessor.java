// Stand-in for the IDE platform's TreeHandlerDiffRequestProcessor: shows diffs of a changes tree's selection.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.vcs.changes.ChangeViewDiffRequestProcessor;

public class TreeHandlerDiffRequestProcessor extends ChangeViewDiffRequestProcessor {
  public TreeHandlerDiffRequestProcessor(String place, ChangesTree tree, ChangesTreeDiffPreviewHandler handler) {
  }
}
