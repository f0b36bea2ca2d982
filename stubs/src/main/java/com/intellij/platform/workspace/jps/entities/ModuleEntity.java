// Stand-in for the IDE platform's ModuleEntity: the workspace model entity of a module.
package com.intellij.platform.workspace.jps.entities;

import com.intellij.platform.workspace.storage.WorkspaceEntity;

public interface ModuleEntity extends WorkspaceEntity {
}
