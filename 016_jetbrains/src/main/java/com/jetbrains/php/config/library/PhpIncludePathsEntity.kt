/*
 * Declares a workspace entity that holds a list of include path URLs, with a Builder whose source
 * and paths can be set. The companion factory gets a builder from the entity type, sets its paths
 * and source, runs an optional init block on it, and returns that builder as the entity.
 */
package com.jetbrains.php.config.library

import com.intellij.workspaceModel.storage.EntitySource
import com.intellij.workspaceModel.storage.GeneratedCodeApiVersion
import com.intellij.workspaceModel.storage.WorkspaceEntity
import com.intellij.workspaceModel.storage.impl.containers.toMutableWorkspaceList
import com.intellij.workspaceModel.storage.url.VirtualFileUrl
import org.jetbrains.deft.ObjBuilder
import org.jetbrains.deft.Type

interface PhpIncludePathsEntity : WorkspaceEntity {
  val paths: List<VirtualFileUrl>

  //region generated code
  //@formatter:off
  @GeneratedCodeApiVersion(1)
  interface Builder : PhpIncludePathsEntity, WorkspaceEntity.Builder<PhpIncludePathsEntity>, ObjBuilder<PhpIncludePathsEntity> {
      override var entitySource: EntitySource
      override var paths: MutableList<VirtualFileUrl>
  }
  
  companion object : Type<PhpIncludePathsEntity, Builder>() {
      @JvmOverloads
      @JvmStatic
      @JvmName("create")
      operator fun invoke(paths: List<VirtualFileUrl>,
                          entitySource: EntitySource,
                          init: (Builder.() -> Unit)? = null): PhpIncludePathsEntity {
          val builder = builder()
          builder.paths = paths.toMutableWorkspaceList()
          builder.entitySource = entitySource
          // The init block runs after paths and entitySource are set, so it can read them or
          // overwrite either one.
          init?.invoke(builder)
          return builder
      }
  }
  //@formatter:on
  //endregion

}
