/*
 * Mutable counterpart of the library root entity: its writable entity source and roots list are
 * filled by the factory and edited inside modify blocks.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

@GeneratedCodeApiVersion(3)
interface PhpLibraryRootEntityBuilder : WorkspaceEntity.Builder<PhpLibraryRootEntity> {

  override var entitySource: EntitySource

  var roots: MutableList<VirtualFileUrl>
}
