// Stand-in for the IDE platform's ResolveSnapshotProvider: records how names resolve before a refactoring so clashes can be mended after it.
package com.intellij.refactoring.rename;

public abstract class ResolveSnapshotProvider {
  /** What the names in one scope resolved to when the snapshot was taken. */
  public abstract static class ResolveSnapshot {
  }
}
