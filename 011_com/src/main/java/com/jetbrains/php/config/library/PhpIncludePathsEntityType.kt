/*
 * Declares the workspace entity type for include paths: it links the entity interface to its
 * implementation builder class and provides a factory that prepares a new builder before the
 * entity is stored.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.php.config.library.impl.PhpIncludePathsEntityImpl

object PhpIncludePathsEntityType : EntityType<PhpIncludePathsEntity, PhpIncludePathsEntityBuilder>() {
  override fun getEntityClass(): Class<PhpIncludePathsEntity> = PhpIncludePathsEntity::class.java

  override fun getEntityImplBuilderClass(): Class<*> = PhpIncludePathsEntityImpl.Builder::class.java

  operator fun invoke(paths: List<VirtualFileUrl>, entitySource: EntitySource, init: (PhpIncludePathsEntityBuilder.() -> Unit)? = null): PhpIncludePathsEntityBuilder {
    val builder = builder()
    // The list is converted to the mutable workspace list type that the builder's paths property
    // needs; init runs last, so it sees paths and entitySource already set and may change them.
    builder.paths = paths.toMutableWorkspaceList()
    builder.entitySource = entitySource
    init?.invoke(builder)
    return builder
  }
}
