/*
 * Adds an invoke operator to the library-root entity type, so a builder is made in one call: the
 * roots are copied into a mutable workspace list, the entity source is set, then the optional init
 * block runs.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

internal object PhpLibraryRootEntityType : EntityType<PhpLibraryRootEntity, PhpLibraryRootEntityBuilder>() {
  override val entityClass: Class<PhpLibraryRootEntity>
    get() = PhpLibraryRootEntity::class.java

  operator fun invoke(
    roots: List<VirtualFileUrl>,
    entitySource: EntitySource,
    init: (PhpLibraryRootEntityBuilder.() -> Unit)? = null,
  ): PhpLibraryRootEntityBuilder {
    val builder = builder()
    builder.roots = roots.toMutableWorkspaceList()
    builder.entitySource = entitySource
    // Init runs after both assignments, so roots or a source set inside it take precedence.
    init?.invoke(builder)
    return builder
  }
}
