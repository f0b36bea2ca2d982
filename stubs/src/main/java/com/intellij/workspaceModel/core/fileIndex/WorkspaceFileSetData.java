// Stand-in for the IDE platform's WorkspaceFileSetData: custom data a contributor attaches to its file sets.
package com.intellij.workspaceModel.core.fileIndex;

public interface WorkspaceFileSetData {
}
