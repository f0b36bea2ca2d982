/*
 * Provides top-level helpers for library root entities: one edits an entity already in storage
 * through its builder and returns the result, the other delegates to the entity type's factory to
 * create a new builder.
 */
@file:JvmName("PhpLibraryRootEntityModifications")

package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

fun MutableEntityStorage.modifyPhpLibraryRootEntity(
  entity: PhpLibraryRootEntity,
  modification: PhpLibraryRootEntityBuilder.() -> Unit,
): PhpLibraryRootEntity {
  return modifyEntity(PhpLibraryRootEntityBuilder::class.java, entity, modification)
}

/**
 * JvmOverloads lets Java callers leave out init, which then defaults to null.
 */
@JvmOverloads
@JvmName("createPhpLibraryRootEntity")
fun createPhpLibraryRootEntity(
  roots: List<VirtualFileUrl>,
  entitySource: EntitySource,
  init: (PhpLibraryRootEntityBuilder.() -> Unit)? = null,
): PhpLibraryRootEntityBuilder {
  return PhpLibraryRootEntityType(roots, entitySource, init)
}
