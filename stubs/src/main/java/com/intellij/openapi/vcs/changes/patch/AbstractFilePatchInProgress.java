// Stand-in for the IDE platform's AbstractFilePatchInProgress: a file patch matched to a file of the project.
package com.intellij.openapi.vcs.changes.patch;

import com.intellij.openapi.diff.impl.patch.FilePatch;
import com.intellij.openapi.vcs.changes.Change;

/**
 * Holds a patch; getChange builds a fresh PatchChange on every call, which carries only this
 * object.
 */
public abstract class AbstractFilePatchInProgress<T extends FilePatch> {
  private final T myPatch;

  protected AbstractFilePatchInProgress(T patch) {
    myPatch = patch;
  }

  public T getPatch() {
    return myPatch;
  }

  public PatchChange getChange() {
    return new PatchChange(this);
  }

  public static class PatchChange extends Change {
    private final AbstractFilePatchInProgress<?> myPatchInProgress;

    public PatchChange(AbstractFilePatchInProgress<?> patchInProgress) {
      myPatchInProgress = patchInProgress;
    }

    public AbstractFilePatchInProgress<?> getPatchInProgress() {
      return myPatchInProgress;
    }
  }
}
