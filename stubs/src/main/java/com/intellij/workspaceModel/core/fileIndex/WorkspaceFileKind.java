// Stand-in for the IDE platform's WorkspaceFileKind: what kind of files a workspace file set holds.
package com.intellij.workspaceModel.core.fileIndex;

public enum WorkspaceFileKind {
  CONTENT, TEST_CONTENT, EXTERNAL, EXTERNAL_SOURCE, CUSTOM
}
