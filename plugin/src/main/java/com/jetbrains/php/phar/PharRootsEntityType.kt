/*
 * Declares the workspace entity type for PharRootsEntity and lets callers create its builder by
 * invoking the object with roots, excluded roots and an entity source.
 */
package com.jetbrains.php.phar

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

object PharRootsEntityType : EntityType<PharRootsEntity, PharRootsEntityBuilder>() {
  override val entityClass: Class<PharRootsEntity>
    get() = PharRootsEntity::class.java
  operator fun invoke(
    roots: List<VirtualFileUrl>,
    excludedRoots: List<VirtualFileUrl>,
    entitySource: EntitySource,
    init: (PharRootsEntityBuilder.() -> Unit)? = null,
  ): PharRootsEntityBuilder {
    val builder = builder()
    builder.roots = roots.toMutableWorkspaceList()
    builder.excludedRoots = excludedRoots.toMutableWorkspaceList()
    builder.entitySource = entitySource
    // The init block runs last, so it sees the values set above and may overwrite any of them.
    init?.invoke(builder)
    return builder
  }
}
