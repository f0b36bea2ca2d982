package com.jetbrains.php.phar

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * Workspace entity holding the roots of the PHAR archives used as libraries and the roots excluded
 * from them.
 */
interface PharRootsEntity : WorkspaceEntity {
  val roots: List<VirtualFileUrl>
  val excludedRoots: List<VirtualFileUrl>
}

@GeneratedCodeApiVersion(3)
interface PharRootsEntityBuilder : WorkspaceEntity.Builder<PharRootsEntity> {
  override var entitySource: EntitySource
  var roots: MutableList<VirtualFileUrl>
  var excludedRoots: MutableList<VirtualFileUrl>
}
