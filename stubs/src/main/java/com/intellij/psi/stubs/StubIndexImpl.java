// Stand-in for the IDE platform's StubIndexImpl: the stub index implementation, with per-index modification trackers.
package com.intellij.psi.stubs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;

public class StubIndexImpl extends StubIndex {
  /** Changes when the index's data changes; here the indexes are built once, so it never does. */
  public ModificationTracker getIndexModificationTracker(StubIndexKey<?, ?> indexKey, Project project) {
    return ModificationTracker.NEVER_CHANGED;
  }
}
