// Stand-in for the IDE platform's MatchPatchPaths: matches file patches to the project's files (here: each patch is taken as it is).
package com.intellij.openapi.vcs.changes.patch;

import com.intellij.openapi.diff.impl.patch.FilePatch;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class MatchPatchPaths {
  public MatchPatchPaths(Project project) {
  }

  public List<AbstractFilePatchInProgress<?>> execute(List<? extends FilePatch> patches, boolean useProjectRootAsPredefinedBase) {
    List<AbstractFilePatchInProgress<?>> result = new ArrayList<>();
    for (FilePatch patch : patches) result.add(new AbstractFilePatchInProgress<>(patch) { });
    return result;
  }
}
