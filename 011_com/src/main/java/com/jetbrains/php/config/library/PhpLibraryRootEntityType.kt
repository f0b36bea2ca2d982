/*
 * Declares the workspace entity type for library roots, linking the entity interface to its
 * implementation builder and supplying a factory used by createPhpLibraryRootEntity.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.php.config.library.impl.PhpLibraryRootEntityImpl

object PhpLibraryRootEntityType : EntityType<PhpLibraryRootEntity, PhpLibraryRootEntityBuilder>() {
  override fun getEntityClass(): Class<PhpLibraryRootEntity> = PhpLibraryRootEntity::class.java

  override fun getEntityImplBuilderClass(): Class<*> = PhpLibraryRootEntityImpl.Builder::class.java

  operator fun invoke(roots: List<VirtualFileUrl>, entitySource: EntitySource, init: (PhpLibraryRootEntityBuilder.() -> Unit)? = null): PhpLibraryRootEntityBuilder {
    val builder = builder()
    // Roots are set before the entity source and before init, so a caller's init block sees both
    // values and can override either one.
    builder.roots = roots.toMutableWorkspaceList()
    builder.entitySource = entitySource
    init?.invoke(builder)
    return builder
  }
}
