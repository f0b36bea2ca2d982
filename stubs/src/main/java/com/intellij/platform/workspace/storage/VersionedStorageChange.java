// Stand-in for the IDE platform's VersionedStorageChange: the entities one workspace model change touched.
package com.intellij.platform.workspace.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VersionedStorageChange {
  private final Collection<? extends WorkspaceEntity> myChanged;

  public VersionedStorageChange(Collection<? extends WorkspaceEntity> changed) {
    myChanged = changed;
  }

  /** The changed entities of the given kind. */
  public <T extends WorkspaceEntity> List<T> getChanges(Class<T> entityClass) {
    List<T> result = new ArrayList<>();
    for (WorkspaceEntity entity : myChanged) {
      if (entityClass.isInstance(entity)) result.add(entityClass.cast(entity));
    }
    return result;
  }
}
