/*
 * Adds an invoke operator to the include-paths entity type, so a builder is made in one call: the
 * URLs are copied into a mutable workspace list, the entity source is set, then the optional init
 * block runs.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

internal object PhpIncludePathsEntityType : EntityType<PhpIncludePathsEntity, PhpIncludePathsEntityBuilder>() {
  override val entityClass: Class<PhpIncludePathsEntity>
    get() = PhpIncludePathsEntity::class.java

  operator fun invoke(
    paths: List<VirtualFileUrl>,
    entitySource: EntitySource,
    init: (PhpIncludePathsEntityBuilder.() -> Unit)? = null,
  ): PhpIncludePathsEntityBuilder {
    val builder = builder()
    builder.paths = paths.toMutableWorkspaceList()
    builder.entitySource = entitySource
    // Init runs last, so any paths or source it sets replace the ones assigned above.
    init?.invoke(builder)
    return builder
  }
}
