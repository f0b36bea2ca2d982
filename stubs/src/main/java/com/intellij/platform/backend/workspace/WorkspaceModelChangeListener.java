// Stand-in for the IDE platform's WorkspaceModelChangeListener: told when a project's workspace model changed.
package com.intellij.platform.backend.workspace;

import com.intellij.platform.workspace.storage.VersionedStorageChange;

public interface WorkspaceModelChangeListener {
  default void changed(VersionedStorageChange event) {
  }
}
