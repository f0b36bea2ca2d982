// Stand-in for the IDE platform's WorkspaceFileIndex: finds the workspace file set that holds a file (none are registered here).
package com.intellij.workspaceModel.core.fileIndex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class WorkspaceFileIndex {
  private static final WorkspaceFileIndex INSTANCE = new WorkspaceFileIndex();

  public static WorkspaceFileIndex getInstance(Project project) {
    return INSTANCE;
  }

  /** The file set of the given data class that holds the file; the flags pick the kinds of sets looked at. */
  public <D extends WorkspaceFileSetData> WorkspaceFileSet findFileSetWithCustomData(VirtualFile file, boolean honorExclusion,
                                                                                     boolean includeContentSets,
                                                                                     boolean includeContentNonIndexableSets,
                                                                                     boolean includeExternalSets,
                                                                                     boolean includeExternalSourceSets,
                                                                                     boolean includeCustomKindSets,
                                                                                     boolean includeGeneratedSets,
                                                                                     Class<D> customDataClass) {
    return null;
  }
}
