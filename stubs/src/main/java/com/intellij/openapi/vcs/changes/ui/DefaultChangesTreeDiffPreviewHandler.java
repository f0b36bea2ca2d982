// Stand-in for the IDE platform's DefaultChangesTreeDiffPreviewHandler: previews the selected changes of a tree.
package com.intellij.openapi.vcs.changes.ui;

public class DefaultChangesTreeDiffPreviewHandler extends ChangesTreeDiffPreviewHandler {
  public static final DefaultChangesTreeDiffPreviewHandler INSTANCE = new DefaultChangesTreeDiffPreviewHandler();
}
