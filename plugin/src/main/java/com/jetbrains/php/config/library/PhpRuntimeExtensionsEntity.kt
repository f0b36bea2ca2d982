/*
 * Declares a workspace entity whose only data is a list of root URLs, and a builder that edits
 * those roots as a mutable list alongside the entity source. createPhpRuntimeExtensionsEntity
 * hands the roots, source and optional init block to PhpRuntimeExtensionsEntityType and returns
 * the builder it makes.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * Workspace entity holding the roots of the runtime PHP extensions.
 */
interface PhpRuntimeExtensionsEntity : WorkspaceEntity {
  val roots: List<VirtualFileUrl>
}

@GeneratedCodeApiVersion(3)
interface PhpRuntimeExtensionsEntityBuilder : WorkspaceEntity.Builder<PhpRuntimeExtensionsEntity> {
  override var entitySource: EntitySource
  var roots: MutableList<VirtualFileUrl>
}

/**
 * Lets Java callers leave out the init block.
 */
@JvmOverloads
fun createPhpRuntimeExtensionsEntity(roots: List<VirtualFileUrl>,
                                     entitySource: EntitySource,
                                     init: (PhpRuntimeExtensionsEntityBuilder.() -> Unit)? = null): PhpRuntimeExtensionsEntityBuilder {
  return PhpRuntimeExtensionsEntityType(roots, entitySource, init)
}
