/*
 * Registers the type descriptions of two entity source classes and three workspace entities of
 * this package with the base metadata store, once, when the object is first initialized. Each run
 * block builds a description from a fully qualified class name, its own properties with their
 * value types, and the supertypes it names, then hands it to addMetadata.
 * PhpIncludePathsEntityData.getMetadata later looks up its entity's description by name and casts
 * it, so the name strings here must match the ones used there.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.OwnPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata

object MetadataStorageImpl : MetadataStorageBase() {
  init {
    // One list type descriptor is built once and shared by every list-valued property below: both
    // paths lists and the roots lists.
    val list = ValueTypeMetadata.SimpleType.PrimitiveType("List", false)
    // Each run block gives its classType or entityType local its own scope, so the same names can
    // be reused in the next block.
    run {
      // The description has one own property, virtualFileUrl of type VirtualFileUrl, and names
      // EntitySource as its only supertype.
      val classType = FinalClassMetadata.ClassMetadata("com.jetbrains.php.config.library.PhpLibraryRootSource", listOf(OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true), false, false, false, false)), listOf("com.intellij.platform.workspace.storage.EntitySource"))
      addMetadata(classType)
    }
    run {
      // This has the same shape as the PhpLibraryRootSource description above and differs only in
      // the class name.
      val classType = FinalClassMetadata.ClassMetadata("com.jetbrains.php.config.library.PhpIncludePathsEntitySource", listOf(OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true), false, false, false, false)), listOf("com.intellij.platform.workspace.storage.EntitySource"))
      addMetadata(classType)
    }
    run {
      // The entity has three properties: entitySource, paths (a list of VirtualFileUrl), and
      // exclude. The type of exclude, PhpExcludePathsContainer, is described inline with its own
      // paths list and no supertypes. The entity names WorkspaceEntity as its supertype and
      // PhpIncludePathsEntityData as its data class.
      val entityType = EntityMetadata("com.jetbrains.php.config.library.PhpIncludePathsEntity", listOf(OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false), false, false, false, false), OwnPropertyMetadata("paths", ValueTypeMetadata.ParameterizedType(list, listOf(ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false))), false, false, false, false), OwnPropertyMetadata("exclude", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata("com.jetbrains.php.config.library.PhpExcludePathsContainer", listOf(OwnPropertyMetadata("paths", ValueTypeMetadata.ParameterizedType(list, listOf(ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false))), false, false, false, false)), emptyList()), true), false, false, true, false)), listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"), emptyList(), "com.jetbrains.php.config.library.PhpIncludePathsEntityData", false)
      addMetadata(entityType)
    }
    run {
      // The library root entity has two properties, entitySource and a roots list of
      // VirtualFileUrl, and its data class is PhpLibraryRootEntityData.
      val entityType = EntityMetadata("com.jetbrains.php.config.library.PhpLibraryRootEntity", listOf(OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false), false, false, false, false), OwnPropertyMetadata("roots", ValueTypeMetadata.ParameterizedType(list, listOf(ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false))), false, false, false, false)), listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"), emptyList(), "com.jetbrains.php.config.library.PhpLibraryRootEntityData", false)
      addMetadata(entityType)
    }
    run {
      // This uses the same property layout as PhpLibraryRootEntity and differs only in the entity
      // and data class names.
      val entityType = EntityMetadata("com.jetbrains.php.config.library.PhpRuntimeExtensionsEntity", listOf(OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false), false, false, false, false), OwnPropertyMetadata("roots", ValueTypeMetadata.ParameterizedType(list, listOf(ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false))), false, false, false, false)), listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"), emptyList(), "com.jetbrains.php.config.library.PhpRuntimeExtensionsEntityData", false)
      addMetadata(entityType)
    }
  }
}
