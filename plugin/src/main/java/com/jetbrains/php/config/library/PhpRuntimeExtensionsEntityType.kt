/*
 * Adds an invoke operator to the runtime-extensions entity type, so a builder is made in one call:
 * the roots are copied into a mutable workspace list, the entity source is set, then the optional
 * init block customizes the builder.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

internal object PhpRuntimeExtensionsEntityType : EntityType<PhpRuntimeExtensionsEntity, PhpRuntimeExtensionsEntityBuilder>() {
  override val entityClass: Class<PhpRuntimeExtensionsEntity>
    get() = PhpRuntimeExtensionsEntity::class.java

  operator fun invoke(
    roots: List<VirtualFileUrl>,
    entitySource: EntitySource,
    init: (PhpRuntimeExtensionsEntityBuilder.() -> Unit)? = null,
  ): PhpRuntimeExtensionsEntityBuilder {
    val builder = builder()
    builder.roots = roots.toMutableWorkspaceList()
    builder.entitySource = entitySource
    // Init runs last, so any roots or entity source it sets override the arguments.
    init?.invoke(builder)
    return builder
  }
}
