// Stand-in for the IDE platform's ChangesTreeDiffPreviewHandler: picks what of a changes tree a diff preview shows.
package com.intellij.openapi.vcs.changes.ui;

public abstract class ChangesTreeDiffPreviewHandler {
}
