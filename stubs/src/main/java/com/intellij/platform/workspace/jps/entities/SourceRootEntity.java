// Stand-in for the IDE platform's SourceRootEntity: the workspace model entity of a source root of a content root.
package com.intellij.platform.workspace.jps.entities;

import com.intellij.platform.workspace.storage.WorkspaceEntity;

public interface SourceRootEntity extends WorkspaceEntity {
}
